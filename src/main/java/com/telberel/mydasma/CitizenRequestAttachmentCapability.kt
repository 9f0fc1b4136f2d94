/*
 * Describes the attachment limits and rules for one action, with defaults meaning no attachments.
 */
package com.telberel.mydasma

/**
 * CitizenRequestActions counts mode "requirement_evidence" with required selection and non-empty
 * requirements as support.
 */
data class CitizenRequestAttachmentCapability(
    val supported: Boolean = false,
    val mode: String = "none",
    val maxFiles: Int = 0,
    val maxFileSizeBytes: Long = 0L,
    val maxTotalSizeBytes: Long = 0L,
    val acceptedMimeTypes: List<String> = emptyList(),
    val requirementKey: String = "",
    val requirementLabel: String = "",
    val requirements: List<CitizenRequestAttachmentRequirement> = emptyList(),
    val requiresRequirementSelection: Boolean = false,
    val helperText: String = ""
)
