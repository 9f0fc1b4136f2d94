/*
 * Builds a resident enrollment resubmission request and sends it through the client, returning the
 * server's reply message. The photo's capture source and time are sent only when a photo payload
 * is present. The privacy consent flag is always true. The submission context combines the vault's
 * device ID with a default ResidentSubmissionLocation.
 */
package com.telberel.mydasma

internal suspend fun residentResubmitMessage(
    client: ApiClient,
    enrollmentId: Long,
    fields: Map<String, String>,
    residentPhoto: String?,
    photoConsentBasis: String?,
    residentPhotoCapturedAt: String?,
    vault: SecureSessionStore,
    accessToken: String
): String {
    // The source is "live_camera" only when a payload exists, and null otherwise.
    val photoSource = residentPhoto?.let { "live_camera" }
    // This keeps a capture time from being sent with a request that has no photo.
    val capturedAt = if (photoSource == null) null else residentPhotoCapturedAt
    val submissionContext = residentSubmissionContext(
        deviceId = vault.deviceId(),
        location = ResidentSubmissionLocation()
    )
    return client.resubmitResidentEnrollment(
        accessToken = accessToken,
        request = ResidentEnrollmentResubmission(
            enrollmentId = enrollmentId,
            fields = fields,
            privacyConsent = true,
            residentPhotoBase64 = residentPhoto,
            photoConsentBasis = photoConsentBasis,
            residentPhotoCaptureSource = photoSource,
            residentPhotoCapturedAt = capturedAt,
            submissionContext = submissionContext
        )
    )
}
