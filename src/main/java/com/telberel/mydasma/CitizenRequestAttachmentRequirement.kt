/*
 * Describes one attachment slot of a citizen request: its key, label, status, file count, size
 * limits and accepted MIME types.
 */
package com.telberel.mydasma

data class CitizenRequestAttachmentRequirement(
    val requirementKey: String,
    val label: String,
    val instructions: String = "",
    val status: String = "Pending",
    val maxFiles: Int = 1,
    val maxFileSizeBytes: Long = 0L,
    val maxTotalSizeBytes: Long = 0L,
    val acceptedMimeTypes: List<String> = emptyList()
)
