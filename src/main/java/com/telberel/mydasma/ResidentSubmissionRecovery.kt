/*
 * Settles a pending resident submission: if a stored id already has a status, that status is
 * returned; otherwise a frozen or newly prepared submission is sent. requireOwner is checked
 * before each clear and around the suspending steps.
 */
package com.telberel.mydasma

import java.util.concurrent.CancellationException

internal suspend fun reconcileResidentSubmission(
    pendingId: String?,
    loadFrozen: suspend () -> FrozenResidentSubmission,
    prepare: suspend () -> FrozenResidentSubmission,
    status: suspend (String) -> String?,
    submit: suspend (FrozenResidentSubmission) -> String,
    clear: () -> Unit,
    requireOwner: () -> Unit = {},
): String {
    requireOwner()
    pendingId?.let { stored ->
        status(stored)?.let { current ->
            requireOwner()
            clear()
            return current
        }
    }
    requireOwner()
    // With no pending id nothing has been frozen yet, so a fresh submission is prepared instead.
    val submission = if (pendingId == null) prepare() else loadFrozen()
    requireOwner()
    try {
        return submit(submission).also {
            requireOwner()
            clear()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged, so clear is not called and the pending id is left in
        // place.
        throw e
    } catch (failure: ApiFailure) {
        // A definitive server rejection means the pending submission can never succeed, so drop it.
        if (
            failure.authoritativeRejection &&
            failure.statusCode in setOf(400, 404, 413, 422, 429)
        ) {
            requireOwner()
            clear()
        }
        throw failure
    }
}
