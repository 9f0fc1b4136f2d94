package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Reloads the signed-in dashboard after the server confirmed a save. It runs in the root's scope,
 * so leaving the screen does not stop it half-way; a failure is kept as the load issue and thrown
 * on to the caller.
 */
internal suspend fun refreshAfterConfirmedSave(
    vault: SecureSessionStore,
    scope: CoroutineScope,
    context: Context,
    api: ApiClient,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    dashboardCache: EncryptedDashboardCache,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    dashboardLoadIssue: MutableState<String?>,
    lastDashboardSyncAtMillis: MutableState<Long?>
) {
    // The outcome comes back as a value, so a failure is the caller's and never the root scope's.
    scope.async {
        runCatching {
            dashboard.value = preserveLoadedRequestHistory(dashboard.value, loadAuthenticatedDashboard(
                vault, api, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache,
                notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                requestSearchGeneration, isDashboardLoading
            ), displayedRequestQuery.value.isBlank() && displayedRequestGroup.value.isBlank())
            dashboardLoadIssue.value = null
            lastDashboardSyncAtMillis.value = System.currentTimeMillis()
        }.onFailure { failure ->
            if (failure !is CancellationException) {
                dashboardLoadIssue.value = failure.message
                    ?: "Your change was saved. The latest status will show when the connection returns."
            }
        }
    }.await().getOrThrow()
}
