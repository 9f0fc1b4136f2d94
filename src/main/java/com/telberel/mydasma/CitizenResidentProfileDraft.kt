/*
 * Holds the values collected for a resident profile before submission: contact, registration and
 * identity details, a precheck token, consent settings, optional photo and residency evidence, and
 * location.
 */
package com.telberel.mydasma

import android.net.Uri

/**
 * The house photo and evidence URIs start as null, and the evidence name and MIME type as empty
 * strings, so a draft can exist before files are attached.
 */
internal data class CitizenResidentProfileDraft(
    val contactNo: String,
    val clientRegistrationId: String,
    val identity: ResidentEnrollmentIdentity,
    val precheckToken: String,
    val photoConsentBasis: String,
    val privacyConsent: Boolean,
    val housePhotoUri: Uri? = null,
    val residentPhotoCapturedAt: String,
    val residencyEvidenceUri: Uri? = null,
    val residencyEvidenceName: String = "",
    val residencyEvidenceMimeType: String = "",
    val submissionLocation: ResidentSubmissionLocation = ResidentSubmissionLocation(),
)
