/*
 * Gives callers one suspend entry point for a dashboard refresh: it hands the store, client,
 * cache, coordinator and every Compose state holder to myDasmaRootRefreshDashboard and fixes
 * showLoading to true.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as the delegate does; its only addition over calling
 * myDasmaRootRefreshDashboard directly is that the loading indicator is always requested.
 */
internal suspend fun refreshDashboardInScope(
    store: SecureSessionStore,
    client: ApiClient,
    scope: CoroutineScope,
    isDashboardRequestInFlightState: MutableState<Boolean>,
    sessionState: MutableState<ApiSession?>,
    isDashboardLoadingState: MutableState<Boolean>,
    dashboardLoadIssueState: MutableState<String?>,
    dashboardState: MutableState<Dashboard?>,
    cache: EncryptedDashboardCache,
    publicDashboardState: MutableState<Dashboard?>,
    lastPublicDashboardSyncAtMillisState: MutableState<Long?>,
    publicDashboardFromSavedCopyState: MutableState<Boolean>,
    coordinator: SessionRefreshCoordinator,
    accountActivityState: MutableState<List<CitizenActivity>>,
    context: Context,
    noticeState: MutableState<String?>,
    activeRequestQueryState: MutableState<String>,
    activeRequestGroupState: MutableState<String>,
    displayedRequestQueryState: MutableState<String>,
    displayedRequestGroupState: MutableState<String>,
    requestSearchGenerationState: MutableState<Int>,
    lastDashboardSyncAtMillisState: MutableState<Long?>,
    dashboardFromSavedCopyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Arguments are positional, so changing this order or the delegate's parameters can silently
    // swap same-typed holders, such as the four MutableState<String> query and group states or the
    // Boolean loading and saved-copy flags.
    myDasmaRootRefreshDashboard(
        store, client, scope, isDashboardRequestInFlightState, sessionState, isDashboardLoadingState,
        dashboardLoadIssueState, dashboardState, cache, publicDashboardState,
        lastPublicDashboardSyncAtMillisState, publicDashboardFromSavedCopyState, coordinator,
        accountActivityState, context, noticeState, activeRequestQueryState, activeRequestGroupState,
        displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState,
        lastDashboardSyncAtMillisState, dashboardFromSavedCopyState, errorState, showLoading = true,
    )
}
