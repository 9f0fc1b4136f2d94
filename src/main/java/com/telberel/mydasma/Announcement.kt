/*
 * Holds one announcement's text, scope and labels, with optional links defaulting to empty.
 */
package com.telberel.mydasma

data class Announcement(
    val id: Long = 0L,
    val title: String,
    val message: String,
    val barangay: String,
    val category: String,
    val priority: String,
    val externalUrl: String = "",
    val imageUrl: String = ""
)
