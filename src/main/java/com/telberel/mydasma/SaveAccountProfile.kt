/*
 * Saves a new full name and contact number through withFreshAccess, which hands a token to
 * updateAccountProfile. The vault identity read before the call must still match afterward, or the
 * result is dropped with a CancellationException. On a confirmed save the account goes into the
 * dashboard state and the vault snapshot, and refreshAfterConfirmedSave runs before the success
 * notice. Other exceptions set the error and call onComplete(false).
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveAccountProfile(
    scope: CoroutineScope,
    vault: SecureSessionStore,
    onComplete: (Boolean) -> Unit,
    api: ApiClient,
    fullName: String,
    contactNo: String,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    dashboardLoadIssue: MutableState<String?>,
    lastDashboardSyncAtMillis: MutableState<Long?>,
    error: MutableState<String?>
) {
    try {
        // Read before the network call so the check after it can tell whether the active account
        // changed meanwhile. A null identity also fails that check.
        val ownerIdentity = vault.sessionIdentity()
        val account = withFreshAccess(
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
            isDashboardLoading = isDashboardLoading
        ) { token -> updateAccountProfile(api, token, fullName, contactNo) }
        // Discard the result if a different account became active during the update
        if (ownerIdentity == null || vault.sessionIdentity() != ownerIdentity) {
            throw CancellationException("Account changed before profile publication")
        }
        // If no dashboard is loaded, this stays null and only the vault snapshot holds the new
        // account.
        dashboard.value = dashboard.value?.copy(account = account)
        // Stored under ownerIdentity so the snapshot belongs to the account that was edited. A
        // failure here is ignored and the save still counts as successful.
        runCatching { vault.withSessionIdentity(ownerIdentity) { vault.saveAccountSnapshot(account) } }
        refreshAfterConfirmedSave(
            vault, scope, context, api, sessionRefreshCoordinator, session, dashboard,
            accountActivity, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
            displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading,
            dashboardLoadIssue, lastDashboardSyncAtMillis
        )
        accountActivity.value = emptyList()
        notice.value = "Na-save na ang account details mo."
        error.value = null
        onComplete(true)
    } catch (exception: CancellationException) {
        // This catch comes before the generic one, which would otherwise swallow cancellation. It
        // also covers the account-changed case above, so that case sets no error and never calls
        // onComplete.
        throw exception
    } catch (caught: Exception) {
        // Catches failures from withFreshAccess, the update call or refreshAfterConfirmedSave.
        error.value = caught.message
        onComplete(false)
    }
}
