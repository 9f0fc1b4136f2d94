/*
 * Deletes the account on the server after a password check, then signs the user out locally.
 * withFreshAccess supplies the token for the delete call. Only after that call returns does the
 * code clear the stored session, account notifications, cached dashboard and form drafts, then
 * reset the search, dashboard, session and guest mode states. Any failure before that point leaves
 * local data untouched and only sets the error.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deleteAccountAndSignOut(
    currentPassword: String,
    api: ApiClient,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    formDrafts: EncryptedFormDraftStore,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    isDashboardLoading: MutableState<Boolean>,
    accountActivity: MutableState<List<CitizenActivity>>,
    guestAuthMode: MutableState<GuestAuthMode?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    try {
        val response = withFreshAccess(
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
            operation = { token -> api.deleteAccount(token, currentPassword) }
        )
        // Wipe every locally stored trace of the account before resetting the UI state.
        vault.clearSession()
        MyDasmaNotifications.clearAccountNotifications(context)
        dashboardCache.clearAuthenticated()
        formDrafts.clearAll()
        activeRequestQuery.value = ""
        activeRequestGroup.value = ""
        displayedRequestQuery.value = ""
        displayedRequestGroup.value = ""
        // The counter is incremented rather than reset, so its value differs from every generation
        // seen before the sign-out.
        requestSearchGeneration.value += 1
        accountActivity.value = emptyList()
        dashboard.value = null
        // This is left true alongside a null dashboard and a null session, and nothing here sets
        // it back to false.
        isDashboardLoading.value = true
        session.value = null
        guestAuthMode.value = null
        notice.value = response
        error.value = null
    } catch (err: CancellationException) {
        // Rethrown so cancellation is not turned into an error message.
        throw err
    } catch (err: Exception) {
        // No notice is set and no stored data is cleared on this path, so the session state stays
        // as it was.
        error.value = err.message
    }
}
