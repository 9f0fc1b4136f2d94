/*
 * Resets the signed-in account state when the vault no longer holds a session while the in-memory
 * session is still set. Every write goes through the caller's MutableState holders, leaving
 * dashboard, activity and request search empty and posting a notice.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/** Clears all account state if the vault session disappeared while it was displayed. */
internal class SessionEndedCleanup(
    private val vault: SecureSessionStore,
    private val session: MutableState<ApiSession?>,
    private val dashboard: MutableState<Dashboard?>,
    private val accountActivity: MutableState<List<CitizenActivity>>,
    private val activeRequestQuery: MutableState<String>,
    private val activeRequestGroup: MutableState<String>,
    private val displayedRequestQuery: MutableState<String>,
    private val displayedRequestGroup: MutableState<String>,
    private val requestSearchGeneration: MutableState<Int>,
    private val notice: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Because of short-circuit evaluation, the vault is read only while a session is shown.
        // With no session shown, nothing changes.
        if (session.value != null && vault.readSession() == null) {
            session.value = null
            dashboard.value = null
            accountActivity.value = emptyList()
            activeRequestQuery.value = ""
            activeRequestGroup.value = ""
            displayedRequestQuery.value = ""
            displayedRequestGroup.value = ""
            requestSearchGeneration.value += 1
            notice.value = "Your session has ended. Sign in again."
        }
    }
}
