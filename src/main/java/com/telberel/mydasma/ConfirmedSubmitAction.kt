/*
 * Submits a document rating and comment through the API, then reloads the dashboard and shows the
 * server's reply as a notice. ConfirmedSubmitAction holds the Compose state holders, cache, vault
 * and coroutine scope, and hands the same session, dashboard, search and loading states to both
 * withFreshAccess and refreshAfterConfirmedSave, so both steps read and write one shared UI state.
 * The submit must finish before the refresh starts.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor argument is passed straight through by name; the scope and the two dashboard
 * sync states are used only by the refresh step, never by the submit.
 */
internal class ConfirmedSubmitAction(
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
    private val isDashboardLoadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dashboardLoadIssueState: MutableState<String?>,
    private val lastDashboardSyncAtMillisState: MutableState<Long?>
) {
    suspend operator fun invoke(reference: String, overallRating: Int, comment: String): String {
        // The API call is wrapped in SubmitDocumentCsmAction so withFreshAccess can run it as a
        // function of an access token; if this call throws, the exception leaves invoke and
        // neither the refresh nor the notice happens.
        val message = withFreshAccess(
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
            operation = SubmitDocumentCsmAction(api, reference, overallRating, comment)
        )
        // Runs only after the submit has returned a message, so the reloaded dashboard can include
        // the saved rating.
        refreshAfterConfirmedSave(
            vault = vault,
            scope = scope,
            context = context,
            api = api,
            sessionRefreshCoordinator = sessionRefreshCoordinator,
            session = sessionState,
            dashboard = dashboardState,
            accountActivity = accountActivityState,
            dashboardCache = dashboardCache,
            notice = noticeState,
            activeRequestQuery = activeRequestQueryState,
            activeRequestGroup = activeRequestGroupState,
            displayedRequestQuery = displayedRequestQueryState,
            displayedRequestGroup = displayedRequestGroupState,
            requestSearchGeneration = requestSearchGenerationState,
            isDashboardLoading = isDashboardLoadingState,
            dashboardLoadIssue = dashboardLoadIssueState,
            lastDashboardSyncAtMillis = lastDashboardSyncAtMillisState
        )
        // The same reply string is shown as the notice and returned to the caller.
        setNotice(noticeState, message)
        return message
    }
}
