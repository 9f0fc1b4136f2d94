/*
 * Tracks one token's topic subscription as plain state passed in and out of two steps. decide
 * first discards stored state whose token fingerprint differs and clears the backoff when the
 * requested subscription flips. It then marks a sync pending only if the confirmed subscription
 * still disagrees and the retry time has passed. The caller performs the sync and hands the
 * outcome to afterResult, whose returned state feeds the next decide.
 */
package com.telberel.mydasma

/**
 * Decides when the FCM topic subscription must be synced for the current token and backs off
 * exponentially after failed attempts.
 */
internal object PublicCitywideTopicSyncPolicy {
    private const val FIRST_RETRY_MILLIS = 15_000L
    private const val MAX_RETRY_MILLIS = 15L * 60L * 1000L

    fun decide(
        stored: PublicTopicSubscriptionState,
        tokenFingerprint: String,
        subscribe: Boolean,
        nowMillis: Long
    ): PublicTopicSyncDecision {
        require(tokenFingerprint.isNotBlank())
        val tokenState = if (stored.tokenFingerprint == tokenFingerprint) {
            stored
        } else {
            PublicTopicSubscriptionState(tokenFingerprint)
        }
        val requestChanged = tokenState.requestedSubscription != subscribe
        val withRequest = if (requestChanged) {
            tokenState.copy(
                requestedSubscription = subscribe,
                failureCount = 0,
                retryAfterMillis = 0L
            )
        } else {
            tokenState
        }
        val pending = withRequest.confirmedSubscription != subscribe &&
            nowMillis >= withRequest.retryAfterMillis
        return PublicTopicSyncDecision(withRequest, pending)
    }

    fun afterResult(
        state: PublicTopicSubscriptionState,
        subscribe: Boolean,
        success: Boolean,
        nowMillis: Long
    ): PublicTopicSubscriptionState {
        // On success the request is recorded as both requested and confirmed, so a repeat decide
        // for the same request is not pending.
        if (success) {
            return state.copy(
                confirmedSubscription = subscribe,
                requestedSubscription = subscribe,
                failureCount = 0,
                retryAfterMillis = 0L
            )
        }
        // The delay doubles from 15 s, giving 15, 30 and 60 s for failures 1 to 3. Failure 6 waits
        // 480 s, and from failure 7 on the delay holds at the 900 s cap, while the count stops at
        // 16.
        val nextFailures = (state.failureCount + 1).coerceAtMost(16)
        val multiplier = 1L shl (nextFailures - 1).coerceAtMost(6)
        val delay = (FIRST_RETRY_MILLIS * multiplier).coerceAtMost(MAX_RETRY_MILLIS)
        return state.copy(
            requestedSubscription = subscribe,
            failureCount = nextFailures,
            retryAfterMillis = nowMillis + delay
        )
    }
}
