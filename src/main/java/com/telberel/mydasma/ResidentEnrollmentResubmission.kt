/*
 * Carries a resubmission for enrollmentId: field values, privacy consent and submission context,
 * plus four optional photo fields that default to null.
 */
package com.telberel.mydasma

data class ResidentEnrollmentResubmission(
    val enrollmentId: Long,
    val fields: Map<String, String>,
    val privacyConsent: Boolean,
    val residentPhotoBase64: String? = null,
    val photoConsentBasis: String? = null,
    val residentPhotoCaptureSource: String? = null,
    val residentPhotoCapturedAt: String? = null,
    val submissionContext: ResidentSubmissionContext,
)
