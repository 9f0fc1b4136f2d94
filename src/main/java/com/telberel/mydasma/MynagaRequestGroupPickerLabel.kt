/*
 * Holds a reference to requestPickerLabel so callers can pass it as a value.
 */
package com.telberel.mydasma

internal val MynagaRequestGroupPickerLabel = ::requestPickerLabel
