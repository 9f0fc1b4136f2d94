/*
 * Immutable action outcome; only the message is required, and the rest default to empty, zero or
 * false.
 */
package com.telberel.mydasma

data class CitizenRequestActionResult(
    val message: String,
    val referenceNo: String = "",
    val status: String = "",
    val rowVersion: Int = 0,
    val replayed: Boolean = false
)
