/*
 * Marks a set of notification keys as read on the server, then reloads the dashboard state. The
 * keys are cleaned first. The mark call goes through withFreshAccess, which hands a token to the
 * lambda. refreshAfterConfirmedSave runs only once that call returns without throwing. Any failure
 * other than cancellation is stored in errorState, and success clears it.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun markRequestedNotificationsRead(
    requestedKeys: List<String>,
    api: ApiClient,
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
        // Blank keys and repeated keys are dropped while first-seen order is kept, so ["a", " ",
        // "a", "b"] becomes ["a", "b"].
        val stableKeys = requestedKeys
            .asSequence()
            .filter(String::isNotBlank)
            .distinct()
            .toList()
        // With no usable keys the server call is skipped, but the refresh below still runs and the
        // error is still cleared.
        if (stableKeys.isNotEmpty()) {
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
            ) { token -> api.markNotificationsRead(token, stableKeys) }
        }
        // Reached only after the mark call succeeded or was skipped; an exception thrown here is
        // caught below just like a failed save.
        refreshAfterConfirmedSave(vault, scope, context, api, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState, dashboardLoadIssueState, lastDashboardSyncAtMillisState)
        setError(errorState, null)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, instead of the cancellation being shown
        // as an error message.
        throw e
    } catch (e: Exception) {
        setError(errorState, e.message)
    }
}
