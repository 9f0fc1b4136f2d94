/*
 * Sends a barangay value to the server, then refreshes the session and dashboard state held
 * locally. The update goes through withFreshAccess, whose token is passed to api.updateBarangay.
 * refreshAfterConfirmedSave is reached only if that call does not throw. Errors other than
 * cancellation end up in errorState, and a full pass clears it.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateBarangayWithRefresh(
    api: ApiClient,
    barangay: String,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    sessionState: MutableState<ApiSession?>,
    dashboardState: MutableState<Dashboard?>,
    accountActivityState: MutableState<List<CitizenActivity>>,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    noticeState: MutableState<String?>,
    activeRequestQueryState: MutableState<String>,
    activeRequestGroupState: MutableState<String>,
    displayedRequestQueryState: MutableState<String>,
    displayedRequestGroupState: MutableState<String>,
    requestSearchGenerationState: MutableState<Int>,
    isDashboardLoadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    dashboardLoadIssueState: MutableState<String?>,
    lastDashboardSyncAtMillisState: MutableState<Long?>,
    errorState: MutableState<String?>
) {
    try {
        // The barangay string is sent as given, with no trimming or blank filtering here.
        withFreshAccess(
            vault = vault,
            sessionRefreshCoordinator = sessionRefreshCoordinator,
            session = sessionState,
            dashboard = dashboardState,
            accountActivity = accountActivityState,
            api = api,
            context = context,
            dashboardCache = dashboardCache,
            notice = noticeState,
            activeRequestQuery = activeRequestQueryState,
            activeRequestGroup = activeRequestGroupState,
            displayedRequestQuery = displayedRequestQueryState,
            displayedRequestGroup = displayedRequestGroupState,
            requestSearchGeneration = requestSearchGenerationState,
            isDashboardLoading = isDashboardLoadingState
        ) { token -> api.updateBarangay(token, barangay) }
        // Because this follows the update in sequence, a failed update leaves the dashboard
        // untouched and reports the error instead; failures in the refresh itself are reported the
        // same way.
        refreshAfterConfirmedSave(vault, scope, context, api, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState, dashboardLoadIssueState, lastDashboardSyncAtMillisState)
        // Cleared only after both the save and the refresh have finished, so a message left by an
        // earlier attempt is removed.
        setError(errorState, null)
    } catch (e: CancellationException) {
        // Cancellation passes through untouched so the caller's coroutine scope can unwind
        // normally.
        throw e
    } catch (e: Exception) {
        setError(errorState, e.message)
    }
}
