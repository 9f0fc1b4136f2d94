/*
 * Loads the queue state for one document classification under the current access session.
 * FreshQueueStateLoader keeps the API client, secure store, refresh coordinator and the shared
 * Compose states, and on each call passes them, together with a lookup built by
 * documentQueueStateLookup, to withFreshAccess, whose result becomes the returned
 * DocumentQueueState. It holds no state of its own beyond these references.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Unlike ConfirmedSubmitAction it takes no coroutine scope or sync states and starts no dashboard
 * refresh afterwards.
 */
internal class FreshQueueStateLoader(
    private val api: ApiClient,
    private val vault: SecureSessionStore,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val sessionState: MutableState<ApiSession?>,
    private val dashboardState: MutableState<Dashboard?>,
    private val accountActivityState: MutableState<List<CitizenActivity>>,
    private val context: Context,
    private val dashboardCache: EncryptedDashboardCache,
    private val noticeState: MutableState<String?>,
    private val activeRequestQueryState: MutableState<String>,
    private val activeRequestGroupState: MutableState<String>,
    private val displayedRequestQueryState: MutableState<String>,
    private val displayedRequestGroupState: MutableState<String>,
    private val requestSearchGenerationState: MutableState<Int>,
    private val isDashboardLoadingState: MutableState<Boolean>
) {
    /**
     * A new lookup is built on every call, so each classification string gets its own operation.
     */
    suspend operator fun invoke(classification: String): DocumentQueueState = withFreshAccess(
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
        isDashboardLoading = isDashboardLoadingState,
        operation = documentQueueStateLookup(api, classification)
    )
}
