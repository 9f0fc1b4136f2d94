/*
 * Runs a request with the attempted session's access token and, if it fails with the
 * sign-in-required message or a failure that asks for a refresh, retries it while holding a mutex
 * shared by all coordinators. Inside the lock it either reuses a token that another caller already
 * swapped in, or refreshes the session, publishes it through onRefreshed and repeats the request.
 * Identity checks after each suspension throw CancellationException when the account changed, so a
 * stale result is never returned.
 */
package com.telberel.mydasma

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SessionRefreshCoordinator {
    private companion object {
        // Shared by every coordinator so that refreshes run one at a time.
        val mutex = Mutex()
    }

    suspend fun <T> execute(
        attemptedSession: ApiSession,
        currentSession: () -> ApiSession?,
        request: suspend (String) -> T,
        refresh: suspend (ApiSession) -> ApiSession,
        onRefreshed: (ApiSession) -> Unit,
        onAuthoritativeSessionEnd: (ApiFailure) -> Unit,
        sessionIdentity: () -> String? = { null }
    ): T {
        val initialIdentity = sessionIdentity()
        // A session that was replaced before the request even starts is surfaced as cancellation
        // rather than as an ApiFailure.
        if (currentSession() != attemptedSession) {
            throw CancellationException("Superseded account session")
        }
        try {
            val result = request(attemptedSession.accessToken)
            requireSameIdentity(initialIdentity, sessionIdentity)
            return result
        } catch (failure: ApiFailure) {
            // Only these two kinds of failure fall through to the locked path; any other
            // ApiFailure, or any exception that is not an ApiFailure, propagates unchanged.
            if (failure.message != "Sign in is required." && !failure.shouldRefreshSession) {
                throw failure
            }
        }
        return mutex.withLock {
            requireSameIdentity(initialIdentity, sessionIdentity)
            val locked = currentSession()
                ?: throw ApiFailure("Sign in is required.")
            // A differing token means another caller refreshed while this one waited for the lock,
            // so the request is retried with that token instead of refreshing again.
            if (locked.accessToken != attemptedSession.accessToken) {
                val result = request(locked.accessToken)
                requireSameIdentity(initialIdentity, sessionIdentity)
                return@withLock result
            }
            val refreshed = try {
                refresh(locked)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                requireSameIdentity(initialIdentity, sessionIdentity)
                if (currentSession() != locked) {
                    throw CancellationException("Account session changed during refresh")
                }
                // A failure that ends the session is reported and turned into a sign-in-again failure.
                if (!failure.authoritativelyEndsSession()) throw failure
                onAuthoritativeSessionEnd(failure as ApiFailure)
                throw ApiFailure(
                    "Your session has ended. Please sign in again.",
                    statusCode = failure.statusCode,
                    authoritativeRejection = true,
                    code = failure.code,
                    purgeLocalWork = failure.purgeLocalWork
                )
            }
            requireSameIdentity(initialIdentity, sessionIdentity)
            // If the stored session changed while refresh ran, the refreshed session no longer
            // applies and is discarded.
            if (currentSession() != locked) {
                throw CancellationException("Account session changed during refresh")
            }
            // Publishing before the retry means callers that take the lock next find a differing
            // token and skip their own refresh.
            onRefreshed(refreshed)
            val result = request(refreshed.accessToken)
            requireSameIdentity(initialIdentity, sessionIdentity)
            result
        }
    }

    /**
     * With the default provider both values are null, so this check never cancels.
     */
    private fun requireSameIdentity(initial: String?, identity: () -> String?) {
        if (initial != identity()) throw CancellationException("Account session changed")
    }
}
