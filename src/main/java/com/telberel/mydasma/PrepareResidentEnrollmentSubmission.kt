/*
 * Builds a resident enrollment request from a profile draft and photo URIs, serializes it once,
 * and saves that body as a retry copy before returning it for sending. The owner check runs before
 * the work and again after serialization, because the file reads suspend in between. Each file is
 * read on the IO dispatcher. A missing or unreadable required input throws ApiFailure with a
 * message for the user, so nothing is frozen in that case.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareResidentEnrollmentSubmission(
    residentPhotoUri: Uri?,
    draft: CitizenResidentProfileDraft,
    vault: SecureSessionStore,
    api: ApiClient,
    owner: Long,
    submissionIdentity: String?,
    context: Context,
    recovery: ResidentSubmissionRecoveryStore
): FrozenResidentSubmission {
    // Fails early if the vault no longer matches the owner and identity captured when the
    // submission started, before any photo is read.
    requireSubmissionOwner(vault, owner, submissionIdentity)
    val photoUri = residentPhotoUri ?: throw ApiFailure("Take the resident photo before submitting.")
    // A null result from the payload helper means the photo could not be read, and it is turned
    // into a retake message.
    val photoBase64 = withContext(Dispatchers.IO) { residentPhotoPayload(context, photoUri) }
        ?: throw ApiFailure("Retake the resident photo and try again.")
    // The house photo is required only when the household mode is "create_new"; every other mode
    // sends an empty string in its place.
    val housePhotoBase64 = if (draft.identity.householdMode == "create_new") {
        val housePhotoUri = draft.housePhotoUri
            ?: throw ApiFailure("Take the house exterior photo before submitting a new household.")
        withContext(Dispatchers.IO) { housePhotoPayload(context, housePhotoUri) }
            ?: throw ApiFailure("Retake the house exterior photo and try again.")
    } else {
        ""
    }
    val residencyEvidenceUri = draft.residencyEvidenceUri
    // Evidence is optional, so a null URI leaves all three evidence fields empty through orEmpty,
    // but a chosen document that yields no payload throws rather than being dropped.
    val residencyEvidencePayload = if (residencyEvidenceUri == null) {
        null
    } else {
        withContext(Dispatchers.IO) { residencyEvidencePayload(context, residencyEvidenceUri) }
            ?: throw ApiFailure("Choose a JPG, PNG, WebP, or PDF supporting document no larger than 10 MB.")
    }
    val submission = ResidentEnrollmentSubmission(
        contactNo = draft.contactNo,
        clientRegistrationId = draft.clientRegistrationId,
        identity = draft.identity,
        precheckToken = draft.precheckToken,
        photoConsentBasis = draft.photoConsentBasis,
        privacyConsent = draft.privacyConsent,
        residentPhotoBase64 = photoBase64,
        housePhotoBase64 = housePhotoBase64,
        residentPhotoCaptureSource = "live_camera",
        residentPhotoCapturedAt = draft.residentPhotoCapturedAt,
        residencyEvidenceBase64 = residencyEvidencePayload?.base64Data.orEmpty(),
        residencyEvidenceName = residencyEvidencePayload?.originalName.orEmpty(),
        residencyEvidenceMimeType = residencyEvidencePayload?.mimeType.orEmpty(),
        submissionContext = residentSubmissionContext(vault.deviceId(), draft.submissionLocation)
    )
    // The body is serialized once here, so the stored retry copy and the returned body are the
    // same text.
    val frozenBody = api.residentEnrollmentSubmissionJson(submission)
    // This repeats the owner check because the session may have changed while the earlier IO steps
    // were suspended.
    requireSubmissionOwner(vault, owner, submissionIdentity)
    val durableRetryStored = withContext(Dispatchers.IO) {
        freezeSubmission(recovery, owner, submissionIdentity, frozenBody)
    }
    // If the retry copy cannot be stored, this throws before anything is sent.
    if (!durableRetryStored) {
        throw ApiFailure("The encrypted retry copy could not be saved. Nothing was submitted; free space on this phone and try again.")
    }
    return FrozenResidentSubmission(
        clientRegistrationId = draft.clientRegistrationId,
        body = frozenBody
    )
}
