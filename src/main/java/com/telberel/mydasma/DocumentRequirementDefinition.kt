/*
 * Describes one document requirement and its upload limits: accepted MIME types, file count and
 * size, and allowed sources.
 */
package com.telberel.mydasma

data class DocumentRequirementDefinition(
    val code: String,
    val label: String,
    val description: String = "",
    val required: Boolean = true,
    val uploadRequired: Boolean = true,
    val acceptedMimeTypes: List<String> = listOf("image/jpeg", "image/png", "application/pdf"),
    val maxFiles: Int = 1,
    val maxBytes: Long = 4 * 1024 * 1024L,
    val allowCamera: Boolean = true,
    val allowGallery: Boolean = true,
    val allowPdf: Boolean = true
)
