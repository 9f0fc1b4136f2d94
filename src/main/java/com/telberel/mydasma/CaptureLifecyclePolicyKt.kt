@file:JvmName("CaptureLifecyclePolicyKt")

package com.telberel.mydasma

internal fun pendingAttachmentDecision(
    selectedBarangay: String,
    selectedService: String,
    currentBarangay: String,
    currentService: String,
    catalogReady: Boolean,
    requirementPresent: Boolean
): PendingAttachmentDecision = when {
    // Scope is checked before catalog readiness, so a stale selection is rejected even while the
    // catalog loads.
    selectedBarangay != currentBarangay || selectedService != currentService -> PendingAttachmentDecision.REJECT_SCOPE
    !catalogReady -> PendingAttachmentDecision.WAIT_FOR_CATALOG
    !requirementPresent -> PendingAttachmentDecision.REJECT_REQUIREMENT
    else -> PendingAttachmentDecision.ACCEPT
}
