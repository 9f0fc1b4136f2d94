/*
 * Carries one evidence file as base64 text, with its name, type, requirement key and size.
 */
package com.telberel.mydasma

data class ComplaintEvidence(
    val originalName: String,
    val mimeType: String,
    val base64Data: String,
    val requirementKey: String = "",
    val sizeBytes: Long = 0
)
