/*
 * Records which actions a citizen request permits, plus per-action attachment settings keyed by
 * the action kind's wireValue string; attachment support is read from the explicit flag map first,
 * then from the capability entry.
 */
package com.telberel.mydasma

data class CitizenRequestActions(
    val rowVersion: Int = 0,
    val allowed: Set<String> = emptySet(),
    val privacyNoticeVersion: String = "",
    val correctionFields: List<CitizenRequestActionField> = emptyList(),
    val supportsAttachments: Map<String, Boolean> = emptyMap(),
    val attachmentCapabilities: Map<String, CitizenRequestAttachmentCapability> = emptyMap(),
    val evidenceAttachments: List<CitizenRequestEvidenceAttachment> = emptyList()
) {
    /**
     * Input is trimmed and lowercased, so " Cancel " matches only if allowed stores "cancel".
     */
    fun allows(action: String): Boolean = allowed.contains(action.trim().lowercase())

    fun attachmentCapability(action: CitizenRequestActionKind?): CitizenRequestAttachmentCapability? =
        action?.wireValue?.let { attachmentCapabilities[it] }

    fun supportsAttachments(action: CitizenRequestActionKind?): Boolean {
        val normalizedAction = action?.wireValue ?: return false
        // An explicit false or a missing key falls through to the capability check.
        if (supportsAttachments[normalizedAction] == true) return true

        val capability = attachmentCapabilities[normalizedAction] ?: return false
        return capability.mode == "requirement_evidence" &&
            capability.requiresRequirementSelection &&
            capability.requirements.isNotEmpty()
    }
}
