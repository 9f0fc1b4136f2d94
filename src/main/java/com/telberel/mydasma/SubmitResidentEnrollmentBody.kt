package com.telberel.mydasma

private suspend fun submitResidentEnrollmentBody(
    api: ApiClient,
    frozen: FrozenResidentSubmission,
    vault: SecureSessionStore,
    owner: Long,
    submissionIdentity: String?,
    token: String
): String {
    // The frozen body is sent exactly as serialized, after the owner check.
    requireSubmissionOwner(vault, owner, submissionIdentity)
    return api.submitResidentEnrollmentBody(token, frozen.body)
}

/**
 * The send that withFreshAccess runs with its token: the frozen body, under the owner captured when
 * the submission started.
 */
internal fun residentSubmissionSend(
    api: ApiClient,
    frozen: FrozenResidentSubmission,
    vault: SecureSessionStore,
    owner: Long,
    submissionIdentity: String?
): suspend (String) -> String = { token -> submitResidentEnrollmentBody(api, frozen, vault, owner, submissionIdentity, token) }
