package com.telberel.mydasma

/**
 * A single reservation that cannot be reopened once a success has been
 * accepted. A new attempt may begin only after a failed or cancelled attempt,
 * or after an accepted success has been consumed.
 */
internal class AccountRegistrationRequestGate {
    private var nextAttemptId = 0L
    private var activeAttemptId: Long? = null
    private var acceptedSuccessAttemptId: Long? = null

    /**
     * Ids only increase, so a finished attempt's id can never match a later reservation.
     */
    fun tryBegin(): Long? = synchronized(this) {
        if (activeAttemptId != null || acceptedSuccessAttemptId != null) {
            return null
        }
        val attemptId = ++nextAttemptId
        activeAttemptId = attemptId
        attemptId
    }

    fun acceptSuccess(attemptId: Long): Boolean = synchronized(this) {
        // The check on acceptedSuccessAttemptId blocks a second success from replacing one that is
        // still unconsumed.
        if (activeAttemptId != attemptId || acceptedSuccessAttemptId != null) {
            return false
        }
        activeAttemptId = null
        acceptedSuccessAttemptId = attemptId
        return true
    }

    fun acceptFailure(attemptId: Long): Boolean = synchronized(this) {
        if (activeAttemptId != attemptId || acceptedSuccessAttemptId != null) {
            return false
        }
        activeAttemptId = null
        return true
    }

    fun releaseAfterCancellation(attemptId: Long): Boolean = synchronized(this) {
        if (activeAttemptId != attemptId || acceptedSuccessAttemptId != null) {
            return false
        }
        activeAttemptId = null
        return true
    }

    /**
     * Only the attempt whose success was accepted may reopen the gate.
     */
    fun resetAfterAcceptedSuccess(attemptId: Long): Boolean = synchronized(this) {
        if (
            activeAttemptId != null ||
            acceptedSuccessAttemptId != attemptId
        ) {
            return false
        }
        acceptedSuccessAttemptId = null
        return true
    }
}
