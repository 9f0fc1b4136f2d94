package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards every argument unchanged to myDasmaRootRefreshDashboard, always with showLoading =
 * true, so callers of this function cannot ask for a silent refresh.
 */
internal suspend fun refreshDashboardInScope(
    store: SecureSessionStore,
    client: ApiClient,
    scope: CoroutineScope,
    isDashboardRequestInFlightDelegate: MutableState<Boolean>,
    sessionDelegate: MutableState<ApiSession?>,
    isDashboardLoadingDelegate: MutableState<Boolean>,
    dashboardLoadIssueDelegate: MutableState<String?>,
    dashboardDelegate: MutableState<Dashboard?>,
    cache: EncryptedDashboardCache,
    publicDashboardDelegate: MutableState<Dashboard?>,
    lastPublicDashboardSyncAtMillisDelegate: MutableState<Long?>,
    publicDashboardFromSavedCopyDelegate: MutableState<Boolean>,
    coordinator: SessionRefreshCoordinator,
    accountActivityDelegate: MutableState<List<CitizenActivity>>,
    context: Context,
    noticeDelegate: MutableState<String?>,
    activeRequestQueryDelegate: MutableState<String>,
    activeRequestGroupDelegate: MutableState<String>,
    displayedRequestQueryDelegate: MutableState<String>,
    displayedRequestGroupDelegate: MutableState<String>,
    requestSearchGenerationDelegate: MutableState<Int>,
    lastDashboardSyncAtMillisDelegate: MutableState<Long?>,
    dashboardFromSavedCopyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    // Arguments are passed by position, and several neighbouring parameters share the type
    // MutableState<String> or MutableState<String?>. A swapped pair would still compile but update
    // the wrong state.
    myDasmaRootRefreshDashboard(
        store, client, scope, isDashboardRequestInFlightDelegate, sessionDelegate, isDashboardLoadingDelegate,
        dashboardLoadIssueDelegate, dashboardDelegate, cache, publicDashboardDelegate,
        lastPublicDashboardSyncAtMillisDelegate, publicDashboardFromSavedCopyDelegate, coordinator,
        accountActivityDelegate, context, noticeDelegate, activeRequestQueryDelegate, activeRequestGroupDelegate,
        displayedRequestQueryDelegate, displayedRequestGroupDelegate, requestSearchGenerationDelegate,
        lastDashboardSyncAtMillisDelegate, dashboardFromSavedCopyDelegate, errorDelegate, showLoading = true,
    )
}
