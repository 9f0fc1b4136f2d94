/*
 * Immutable value holding one requirement-code attachment with its metadata and encoded content.
 */
package com.telberel.mydasma

data class DocumentApplicationAttachment(
    val requirementCode: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val base64Data: String
)
