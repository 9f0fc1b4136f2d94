/*
 * Immutable value carrying one resident enrollment: contact number, identity, precheck token,
 * consents, Base64-encoded photos, optional residency evidence and submission context.
 */
package com.telberel.mydasma

/**
 * Only the house photo, capture source and the three residency-evidence fields have defaults, so
 * every other property must be passed.
 */
data class ResidentEnrollmentSubmission(
    val contactNo: String,
    val clientRegistrationId: String,
    val identity: ResidentEnrollmentIdentity,
    val precheckToken: String,
    val photoConsentBasis: String,
    val privacyConsent: Boolean,
    val residentPhotoBase64: String,
    val housePhotoBase64: String = "",
    val residentPhotoCaptureSource: String = "live_camera",
    val residentPhotoCapturedAt: String,
    val residencyEvidenceBase64: String = "",
    val residencyEvidenceName: String = "",
    val residencyEvidenceMimeType: String = "",
    val submissionContext: ResidentSubmissionContext,
)
