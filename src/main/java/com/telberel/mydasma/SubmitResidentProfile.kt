/*
 * Checks a resident enrollment and hands it to a submit callback, then updates the caller's shared
 * Compose state from the result. The function checks how old the live photo is and validates the
 * location through the gateway, unless an existing household is being linked. It then reuses or
 * fetches a precheck token, builds a CitizenResidentProfileDraft and passes it with the resident
 * photo to onSubmit. The callback's result decides whether drafts are cleared or retry state is
 * prepared. An exception before onSubmit is written to error instead.
 */
package com.telberel.mydasma

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Within this function, submitting is only ever set back to false: after the callback reports a
 * result, or when a check fails.
 */
internal suspend fun submitResidentProfile(
    identity: ResidentEnrollmentIdentity,
    linkingExistingHousehold: Boolean,
    pendingRecoveryId: MutableState<String?>,
    precheckToken: MutableState<String>,
    residentPhotoCapturedAt: MutableState<String>,
    currentGateway: State<ResidentEnrollmentGateway>,
    barangay: MutableState<String>,
    registeredLocality: MutableState<String>,
    locationLatitude: MutableState<String>,
    locationLongitude: MutableState<String>,
    locationAccuracyMeters: MutableState<String>,
    locationSource: MutableState<String>,
    locationZoom: MutableState<String>,
    locationValidationToken: MutableState<String>,
    precheckIdentityKey: MutableState<String>,
    clientRegistrationId: MutableState<String>,
    onSubmit: (
        CitizenResidentProfileDraft,
        Uri?,
        (Boolean, String?) -> Unit
    ) -> Unit,
    normalizedContact: String,
    photoConsentBasis: MutableState<String>,
    privacyConsent: MutableState<Boolean>,
    housePhotoUri: MutableState<Uri?>,
    residencyEvidenceUri: MutableState<Uri?>,
    residencyEvidenceName: MutableState<String>,
    residencyEvidenceMimeType: MutableState<String?>,
    submissionLocationPermission: MutableState<String>,
    submissionLocationStatus: MutableState<String>,
    submissionLocationLatitude: MutableState<String?>,
    submissionLocationLongitude: MutableState<String?>,
    submissionLocationAccuracyMeters: MutableState<String?>,
    submissionLocationSource: MutableState<String>,
    submissionLocationCapturedAt: MutableState<String?>,
    submissionLocationMockReported: MutableState<Boolean>,
    residentPhotoUri: MutableState<Uri?>,
    progressStore: EncryptedFormDraftStore,
    progressKey: String,
    phoneDraftStore: ResidentEnrollmentTextDraftStore,
    accountId: Long,
    submissionRecovery: ResidentSubmissionRecoveryStore,
    submitting: MutableState<Boolean>,
    suppressPhoneCheckpointOnExit: MutableState<Boolean>,
    error: MutableState<String?>
) {
    runCatching {
        // With a pending recovery id, the photo age, location and precheck steps are all skipped.
        // The caller's identity and current token go straight to onSubmit, even if the token is
        // blank.
        if (pendingRecoveryId.value != null) {
            return@runCatching identity to precheckToken.value
        }
        // A blank or unparseable capture time becomes null, so the user sees the retake message
        // rather than the parser's own exception text.
        val capturedAt = runCatching {
            Instant.parse(residentPhotoCapturedAt.value)
        }.getOrNull()
            ?: throw ApiFailure("Retake the resident live photo before submitting.")
        // toMinutes truncates, so a photo 29 min 59 s old passes and one exactly 30 min old fails.
        // A capture time in the future gives a negative duration, which passes.
        if (Duration.between(capturedAt, Instant.now()).toMinutes() >= 30) {
            throw ApiFailure("The live photo is older than 30 minutes. Retake it before submitting.")
        }
        // When linking, the identity keeps whatever locationValidationToken it already had, and no
        // gateway call is made.
        val validatedIdentity = if (linkingExistingHousehold) {
            identity
        } else {
            val token = currentGateway.value.validateLocation(
                barangay = barangay.value,
                registeredLocality = registeredLocality.value,
                latitude = locationLatitude.value,
                longitude = locationLongitude.value,
                accuracyMeters = locationAccuracyMeters.value,
                source = locationSource.value,
                zoom = locationZoom.value
            )
            // The new token is kept in state and also copied into the identity, so the precheck
            // below and the draft both use it.
            locationValidationToken.value = token
            identity.copy(locationValidationToken = token)
        }
        // The key is taken from the validated identity, so it reflects any location token copied
        // in above.
        val identityKey = validatedIdentity.precheckIdentityKey()
        // A cached precheck token is reused only if it was issued for the same identity.
        var token = precheckToken.value
            .takeIf { it.isNotBlank() && precheckIdentityKey.value == identityKey }
        // The token and the key it was issued for are stored together, which is what lets the
        // reuse check above match on a later call.
        if (token == null) {
            token = currentGateway.value.precheck(
                identity = validatedIdentity,
                clientRegistrationId = clientRegistrationId.value
            )
            precheckToken.value = token
            precheckIdentityKey.value = identityKey
        }
        // This pair is what onSuccess destructures.
        validatedIdentity to token
    }.onSuccess { (identity, token) ->
        onSubmit(
            CitizenResidentProfileDraft(
                contactNo = normalizedContact,
                clientRegistrationId = clientRegistrationId.value,
                identity = identity,
                precheckToken = token,
                photoConsentBasis = photoConsentBasis.value,
                privacyConsent = privacyConsent.value,
                housePhotoUri = if (linkingExistingHousehold) {
                    // A linked household submits no house photo, even if one was picked earlier.
                    null
                } else {
                    housePhotoUri.value
                },
                residentPhotoCapturedAt = residentPhotoCapturedAt.value,
                residencyEvidenceUri = residencyEvidenceUri.value,
                residencyEvidenceName = residencyEvidenceName.value,
                residencyEvidenceMimeType = residencyEvidenceMimeType.value.orEmpty(),
                submissionLocation = ResidentSubmissionLocation(
                    permission = submissionLocationPermission.value,
                    status = submissionLocationStatus.value,
                    latitude = submissionLocationLatitude.value.orEmpty(),
                    longitude = submissionLocationLongitude.value.orEmpty(),
                    accuracyMeters = submissionLocationAccuracyMeters.value.orEmpty(),
                    source = submissionLocationSource.value,
                    capturedAt = submissionLocationCapturedAt.value.orEmpty(),
                    mockReported = submissionLocationMockReported.value
                )
            ),
            residentPhotoUri.value
        ) { success, message ->
            submitting.value = false
            // On success, saved progress, the phone draft and the cached precheck are all cleared,
            // so a new enrollment starts from scratch.
            if (success) {
                suppressPhoneCheckpointOnExit.value = true
                progressStore.clear(progressKey)
                phoneDraftStore.clear(accountId)
                precheckToken.value = ""
                precheckIdentityKey.value = ""
            } else {
                // If the recovery store still has a pending id, the next attempt takes the early
                // return at the top with the current token. Otherwise a fresh client registration
                // id is made and the precheck cache is cleared, so the retry prechecks again under
                // the new id.
                pendingRecoveryId.value = submissionRecovery.pendingId(accountId)
                if (pendingRecoveryId.value == null) {
                    clientRegistrationId.value = UUID.randomUUID().toString()
                    precheckToken.value = ""
                    precheckIdentityKey.value = ""
                }
                // This fallback is used when the callback reports failure without a message.
                error.value = message ?: "Profile could not be submitted. Please try again."
            }
        }
    }.onFailure {
        // This handles exceptions thrown while checking, including gateway errors. An exception
        // thrown inside onSubmit is outside runCatching, so it is not caught here.
        error.value = it.message ?: "Profile could not be checked. Please try again."
        submitting.value = false
    }
}
