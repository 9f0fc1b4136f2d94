/*
 * Immutable message paired with a flag marking it as an error.
 */
package com.telberel.mydasma

internal data class FloatingAlert(val message: String, val isError: Boolean)
