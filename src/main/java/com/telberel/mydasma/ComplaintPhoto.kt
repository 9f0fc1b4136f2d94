/*
 * Pairs a photo URL with the file's original name.
 */
package com.telberel.mydasma

data class ComplaintPhoto(
    val url: String,
    val originalName: String
)
