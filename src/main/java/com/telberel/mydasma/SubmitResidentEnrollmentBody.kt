package com.telberel.mydasma

private suspend fun submitResidentEnrollmentBody(
    api: ApiClient,
    frozen: FrozenResidentSubmission,
    vault: SecureSessionStore,
    owner: Long,
    submissionIdentity: String,
    token: String
): String {
    // The frozen body is sent exactly as serialized, after the owner check.
    requireSubmissionOwner(vault, owner, submissionIdentity)
    return api.submitResidentEnrollmentBody(token, frozen.body)
}
