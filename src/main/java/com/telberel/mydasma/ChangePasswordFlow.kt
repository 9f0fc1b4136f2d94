/*
 * Changes the account password and, on success, signs the user out locally. run() sends the change
 * through withFreshAccess with a ChangePasswordRequest. It then wipes the stored session, account
 * notifications, the authenticated dashboard cache and form drafts, and resets search and
 * dashboard state. Finally it switches the guest screen to sign-in and shows the server's reply as
 * a notice. The caller learns the outcome through onComplete.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal class ChangePasswordFlow(
    private val vault: SecureSessionStore,
    private val context: Context,
    private val dashboardCache: EncryptedDashboardCache,
    private val formDrafts: EncryptedFormDraftStore,
    private val onComplete: (Boolean) -> Unit,
    private val api: ApiClient,
    private val currentPassword: String,
    private val newPassword: String,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val session: MutableState<ApiSession?>,
    private val dashboard: MutableState<Dashboard?>,
    private val accountActivity: MutableState<List<CitizenActivity>>,
    private val notice: MutableState<String?>,
    private val activeRequestQuery: MutableState<String>,
    private val activeRequestGroup: MutableState<String>,
    private val displayedRequestQuery: MutableState<String>,
    private val displayedRequestGroup: MutableState<String>,
    private val requestSearchGeneration: MutableState<Int>,
    private val isDashboardLoading: MutableState<Boolean>,
    private val guestAuthMode: MutableState<GuestAuthMode?>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        try {
            // The returned string is the server's reply, used below as the notice; an exception
            // here skips all of the local clearing that follows.
            val message = withFreshAccess(
                vault = vault,
                sessionRefreshCoordinator = sessionRefreshCoordinator,
                session = session,
                dashboard = dashboard,
                accountActivity = accountActivity,
                api = api,
                context = context,
                dashboardCache = dashboardCache,
                notice = notice,
                activeRequestQuery = activeRequestQuery,
                activeRequestGroup = activeRequestGroup,
                displayedRequestQuery = displayedRequestQuery,
                displayedRequestGroup = displayedRequestGroup,
                requestSearchGeneration = requestSearchGeneration,
                isDashboardLoading = isDashboardLoading,
                operation = ChangePasswordRequest(api, currentPassword, newPassword),
            )
            vault.clearSession()
            MyDasmaNotifications.clearAccountNotifications(context)
            dashboardCache.clearAuthenticated()
            formDrafts.clearAll()
            activeRequestQuery.value = ""
            activeRequestGroup.value = ""
            displayedRequestQuery.value = ""
            displayedRequestGroup.value = ""
            // Incremented, not reset, so anything watching this counter sees a change even when
            // the query fields were already empty.
            requestSearchGeneration.value += 1
            accountActivity.value = emptyList()
            dashboard.value = null
            // Set to true while dashboard is cleared, so no stale dashboard is presented as
            // loaded.
            isDashboardLoading.value = true
            session.value = null
            guestAuthMode.value = GuestAuthMode.SIGN_IN
            notice.value = message
            error.value = null
            onComplete(true)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown without calling onComplete, so the caller gets no callback
            // in that case.
            throw exception
        } catch (exception: Exception) {
            // Any other failure leaves the session and stored data untouched and reports false to
            // the caller.
            error.value = exception.message
            onComplete(false)
        }
    }
}
