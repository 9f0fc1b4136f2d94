/*
 * Result of a citizen authentication request: either a signed-in session with its account, or a
 * recovery request carrying a message.
 */
package com.telberel.mydasma

internal sealed interface CitizenAuthResult {
    data class SignedIn(
        val session: ApiSession,
        val account: CitizenAccount
    ) : CitizenAuthResult

    data class RecoveryRequested(
        val message: String
    ) : CitizenAuthResult
}
