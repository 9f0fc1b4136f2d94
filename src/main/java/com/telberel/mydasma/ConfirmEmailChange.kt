/*
 * Confirms an email change on the server with the current password, then brings local state in
 * line with it. The request runs through withFreshAccess, which hands the operation a token and
 * also receives the shared session, dashboard, activity and search states. On success the shown
 * email is patched in place, refreshAfterConfirmedSave runs with the coroutine scope, the activity
 * list is emptied and the server's reply becomes the notice. On failure only the error text is
 * set. The caller learns the outcome through onComplete.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun confirmEmailChange(
    newEmail: String,
    currentPassword: String,
    api: ApiClient,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    isDashboardLoading: MutableState<Boolean>,
    dashboardLoadIssue: MutableState<String?>,
    lastDashboardSyncAtMillis: MutableState<Long?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    onComplete: (Boolean) -> Unit
) {
    try {
        // This throws on any failed request, so none of the state writes below run unless the
        // server accepted the change. newEmail is sent to the server exactly as given; only the
        // local display copy is trimmed.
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
            operation = { token -> api.confirmEmailChange(token, newEmail, currentPassword) }
        )
        // Show the new address right away while the dashboard refreshes in the background.
        dashboard.value = dashboard.value?.copy(account = dashboard.value?.account?.copy(email = newEmail.trim()))
        // This runs before the activity list is cleared and the notice is set. If it throws,
        // control goes to the catch block and onComplete receives false, even though the server
        // has already applied the change.
        refreshAfterConfirmedSave(
            vault = vault,
            scope = scope,
            context = context,
            api = api,
            sessionRefreshCoordinator = sessionRefreshCoordinator,
            session = session,
            dashboard = dashboard,
            accountActivity = accountActivity,
            dashboardCache = dashboardCache,
            notice = notice,
            activeRequestQuery = activeRequestQuery,
            activeRequestGroup = activeRequestGroup,
            displayedRequestQuery = displayedRequestQuery,
            displayedRequestGroup = displayedRequestGroup,
            requestSearchGeneration = requestSearchGeneration,
            isDashboardLoading = isDashboardLoading,
            dashboardLoadIssue = dashboardLoadIssue,
            lastDashboardSyncAtMillis = lastDashboardSyncAtMillis
        )
        accountActivity.value = emptyList()
        notice.value = response
        error.value = null
        onComplete(true)
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        // If the exception has no message, this writes null, so no error text is shown while
        // onComplete still receives false.
        error.value = err.message
        onComplete(false)
    }
}
