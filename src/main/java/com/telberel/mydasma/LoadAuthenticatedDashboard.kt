package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Fetches the signed-in dashboard through withFreshAccess, keeps its payload in the encrypted
 * cache and the account in the vault's snapshot, and returns it. Callers decide where it goes.
 */
internal suspend fun loadAuthenticatedDashboard(
    vault: SecureSessionStore,
    api: ApiClient,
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
    isDashboardLoading: MutableState<Boolean>
): Dashboard {
    val payload = withFreshAccess(
        vault, sessionRefreshCoordinator, session, dashboard, accountActivity, api, context, dashboardCache, notice,
        activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
        isDashboardLoading
    ) { token -> api.bootstrapPayload(token) }
    val fresh = api.dashboardFromCachedPayload(payload) ?: throw ApiFailure("The dashboard could not be read.")
    // A sign-out during the fetch leaves nothing of the old account on the device.
    if (vault.readSession() != null) {
        dashboardCache.save(true, payload)
        fresh.account?.let(vault::saveAccountSnapshot)
    }
    return fresh
}
