/*
 * Immutable record of one uploaded file with its review status and notes.
 */
package com.telberel.mydasma

data class ServiceDocumentAttachment(
    val id: Int,
    val originalName: String,
    val mimeType: String,
    val status: String,
    val reviewNotes: String = ""
)
