/*
 * Asks the server for a submission's status by its client registration ID, after confirming the
 * vault still matches the captured owner.
 */
package com.telberel.mydasma

internal suspend fun residentSubmissionStatus(
    api: ApiClient,
    token: String,
    vault: SecureSessionStore,
    owner: Long,
    submissionIdentity: String?,
    clientRegistrationId: String
): String? {
    requireSubmissionOwner(vault, owner, submissionIdentity)
    return api.residentEnrollmentSubmissionStatus(token, clientRegistrationId)
}
