package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Saves the refreshed payload to the encrypted cache, always passing false first.
 */
internal fun savePublicDashboardPayload(
    dashboardCache: EncryptedDashboardCache,
    payload: String
) {
    dashboardCache.save(false, payload)
}

/**
 * The root's one dashboard refresh: the public dashboard while signed out, the account's while
 * signed in. A refresh already running is not doubled unless forced. A failed signed-in refresh
 * keeps the last known account visible through its vault snapshot.
 */
internal suspend fun myDasmaRootRefreshDashboard(
    vault: SecureSessionStore,
    api: ApiClient,
    scope: CoroutineScope,
    isDashboardRequestInFlight: MutableState<Boolean>,
    session: MutableState<ApiSession?>,
    isDashboardLoading: MutableState<Boolean>,
    dashboardLoadIssue: MutableState<String?>,
    dashboard: MutableState<Dashboard?>,
    dashboardCache: EncryptedDashboardCache,
    publicDashboard: MutableState<Dashboard?>,
    lastPublicDashboardSyncAtMillis: MutableState<Long?>,
    publicDashboardFromSavedCopy: MutableState<Boolean>,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    accountActivity: MutableState<List<CitizenActivity>>,
    context: Context,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    lastDashboardSyncAtMillis: MutableState<Long?>,
    dashboardFromSavedCopy: MutableState<Boolean>,
    error: MutableState<String?>,
    showLoading: Boolean = false,
    forceRefresh: Boolean = false
) {
    if (isDashboardRequestInFlight.value && !forceRefresh) return
    isDashboardRequestInFlight.value = true
    if (showLoading) isDashboardLoading.value = true
    // A user-forced refresh replaces an older error with this attempt's outcome.
    if (forceRefresh) error.value = null
    try {
        // Runs in the root's scope, so a screen that starts it and then closes does not cut it off.
        // The outcome comes back as a value, so a failure is this caller's and never the scope's.
        scope.async {
            runCatching {
                if (session.value == null) {
                    val payload = api.bootstrapPayload(null)
                    publicDashboard.value = api.dashboardFromCachedPayload(payload)
                        ?: throw ApiFailure("The city dashboard could not be read.")
                    savePublicDashboardPayload(dashboardCache, payload)
                    lastPublicDashboardSyncAtMillis.value = System.currentTimeMillis()
                    publicDashboardFromSavedCopy.value = false
                } else {
                    dashboard.value = preserveLoadedRequestHistory(dashboard.value, loadAuthenticatedDashboard(
                        vault, api, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache,
                        notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                        requestSearchGeneration, isDashboardLoading
                    ), displayedRequestQuery.value.isBlank() && displayedRequestGroup.value.isBlank())
                    lastDashboardSyncAtMillis.value = System.currentTimeMillis()
                    dashboardFromSavedCopy.value = false
                }
                dashboardLoadIssue.value = null
            }
        }.await().getOrThrow()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        dashboardLoadIssue.value = failure.message ?: "The latest information could not be loaded."
        if (session.value != null && dashboard.value == null) {
            vault.readAccountSnapshot()?.let { dashboard.value = accountRecoveryDashboard(it, publicDashboard.value) }
        }
    } finally {
        isDashboardRequestInFlight.value = false
        isDashboardLoading.value = false
    }
}
