/*
 * Describes one document a service request needs, its upload limits, its status and any
 * attachments already given.
 */
package com.telberel.mydasma

/**
 * The default size limit works out to 10 × 1024 × 1024 = 10,485,760 bytes.
 */
data class ServiceDocumentRequirement(
    val requirementKey: String,
    val label: String,
    val instructions: String = "",
    val required: Boolean = true,
    val status: String = "Pending",
    val statusReason: String = "",
    val maxFiles: Int = 1,
    val maxFileSizeBytes: Long = 10L * 1024L * 1024L,
    val allowedMimeTypes: List<String> = emptyList(),
    val attachments: List<ServiceDocumentAttachment> = emptyList()
)
