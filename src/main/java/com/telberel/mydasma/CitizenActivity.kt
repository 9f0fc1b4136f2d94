/*
 * Immutable record of one citizen activity, with every field, including creation time, held as a
 * string.
 */
package com.telberel.mydasma

data class CitizenActivity(
    val actionKey: String,
    val title: String,
    val details: String,
    val source: String,
    val createdAt: String,
)
