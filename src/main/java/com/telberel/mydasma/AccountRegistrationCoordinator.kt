/*
 * Runs one account registration request at a time on the given coroutine scope and publishes its
 * progress as a state flow. submit reserves an attempt id from the gate, sets Submitting and
 * launches the request. The outcome changes state only if the gate still accepts that attempt.
 * After a success, callers must call applySuccess or consume with the matching id before the gate
 * will allow another submission.
 */
package com.telberel.mydasma

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shares a submitted account registration so duplicate submissions cannot be
 * launched while one is in flight or its success has not been consumed.
 */
internal class AccountRegistrationCoordinator<T>(private val scope: CoroutineScope) {
    private val gate = AccountRegistrationRequestGate()
    private val mutableState =
        MutableStateFlow<AccountRegistrationSubmissionState<T>>(AccountRegistrationSubmissionState.Idle)
    val state: StateFlow<AccountRegistrationSubmissionState<T>> = mutableState.asStateFlow()

    fun submit(request: suspend () -> T): Boolean {
        // Returns false without launching when an attempt is active or an accepted success has not
        // yet been consumed.
        val attemptId = gate.tryBegin() ?: return false
        mutableState.value = AccountRegistrationSubmissionState.Submitting(attemptId)
        scope.launch {
            try {
                val result = request()
                // Succeeded is published only when the gate accepts this attempt, and that
                // acceptance blocks new submissions until consume resets it.
                if (gate.acceptSuccess(attemptId)) {
                    mutableState.value = AccountRegistrationSubmissionState.Succeeded(attemptId, result)
                }
            } catch (cancellation: CancellationException) {
                // Return the submit controls to a retryable state while
                // preserving the cooperative cancellation contract.
                if (gate.releaseAfterCancellation(attemptId)) {
                    mutableState.value = AccountRegistrationSubmissionState.Idle
                }
                throw cancellation
            } catch (error: Exception) {
                if (gate.acceptFailure(attemptId)) {
                    // Blank or missing exception messages fall back to the fixed text.
                    mutableState.value = AccountRegistrationSubmissionState.Failed(
                        attemptId,
                        error.message?.takeIf(String::isNotBlank) ?: "Unable to create your MyGenTri account.",
                    )
                }
            }
        }
        return true
    }

    /** Applies and consumes a success while retaining the no-revival gate until it completes. */
    fun applySuccess(attemptId: Long, apply: (T) -> Unit): Boolean {
        // Returns false unless the current state is Succeeded for this attempt id, so a repeat
        // call after consumption does nothing.
        val success = mutableState.value as? AccountRegistrationSubmissionState.Succeeded<T> ?: return false
        if (success.attemptId != attemptId) return false
        try {
            apply(success.result)
        } finally {
            // The finally block consumes the success even if apply throws, so the gate reopens and
            // the state returns to Idle.
            consume(attemptId)
        }
        return true
    }

    fun consume(attemptId: Long): Boolean {
        when (val current = mutableState.value) {
            is AccountRegistrationSubmissionState.Succeeded -> {
                if (current.attemptId != attemptId || !gate.resetAfterAcceptedSuccess(attemptId)) {
                    return false
                }
                mutableState.value = AccountRegistrationSubmissionState.Idle
                return true
            }
            is AccountRegistrationSubmissionState.Failed -> {
                if (current.attemptId != attemptId) return false
                mutableState.value = AccountRegistrationSubmissionState.Idle
                return true
            }
            else -> return false
        }
    }
}
