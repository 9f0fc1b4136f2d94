/*
 * Holds a reference to requestPickerTitle so callers can pass it as a value.
 */
package com.telberel.mydasma

internal val MynagaRequestGroupPickerTitle = ::requestPickerTitle
