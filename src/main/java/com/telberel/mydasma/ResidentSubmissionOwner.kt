package com.telberel.mydasma

import java.util.concurrent.CancellationException

/**
 * Stops a resident submission whose account or session changed since it started. It cancels
 * rather than fails, so a sign-out mid-submission is never shown as a submission error.
 */
internal fun requireSubmissionOwner(vault: SecureSessionStore, owner: Long, submissionIdentity: String?) {
    if (!vault.ownsAccountSession(owner, submissionIdentity)) {
        throw CancellationException("Resident submission account changed")
    }
}
