/*
 * Bundles everything a document request form has gathered into one value with read-only
 * properties, so the whole request can be handed around and checked at once.
 */
package com.telberel.mydasma

/**
 * Service and appointment may be null before they are chosen; the trailing fields have defaults
 * (Self, empty strings, false, empty list), so callers can omit them.
 */
data class DocumentFlowValidationInput(
    val service: DocumentServiceDefinition?,
    val barangay: String,
    val subdivision: String,
    val addressLine: String,
    val purpose: String,
    val contactNo: String,
    val details: Map<String, String>,
    val attachmentRequirementCodes: Set<String>,
    val appointment: DocumentAppointmentSession?,
    val paymentChoice: String,
    val privacyConsent: Boolean,
    val applicationFor: String = "Self",
    val subjectFullName: String = "",
    val subjectBirthDate: String = "",
    val relationshipToSubject: String = "",
    val authorityBasis: String = "",
    val ftjOathAccepted: Boolean = false,
    val businessClearanceUse: String = "",
    val canonicalSubdivisions: List<String> = emptyList()
)
