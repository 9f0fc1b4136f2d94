/*
 * One field whose typed value differs from its saved value.
 */
package com.telberel.mydasma

data class ResidentDraftDifference(
    val field: String,
    val typed: String,
    val saved: String,
)
