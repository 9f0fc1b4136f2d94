/*
 * Cancels a document appointment by running ApiClient.cancelDocumentAppointment inside
 * withFreshAccess and then calling refreshAfterConfirmedSave. The class owns no state. Every field
 * is a reference handed in by its creator: a shared MutableState, the session store, the encrypted
 * dashboard cache, the context or a coroutine scope. Both helpers receive these same references,
 * so any changes they make are visible to whoever else holds those states. The calls run in a
 * fixed order: the API call completes, the refresh follows, and only then does the result go back.
 */
package com.telberel.mydasma

import kotlinx.coroutines.CoroutineScope

/**
 * Of these, scope, dashboardLoadIssueState and lastDashboardSyncAtMillisState reach only
 * refreshAfterConfirmedSave, while the remaining states and services are passed to both helpers.
 */
internal class CancelAppointmentAction(
    private val api: ApiClient,
    private val vault: SecureSessionStore,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val sessionState: androidx.compose.runtime.MutableState<ApiSession?>,
    private val dashboardState: androidx.compose.runtime.MutableState<Dashboard?>,
    private val accountActivityState: androidx.compose.runtime.MutableState<List<CitizenActivity>>,
    private val context: android.content.Context,
    private val dashboardCache: EncryptedDashboardCache,
    private val noticeState: androidx.compose.runtime.MutableState<String?>,
    private val activeRequestQueryState: androidx.compose.runtime.MutableState<String>,
    private val activeRequestGroupState: androidx.compose.runtime.MutableState<String>,
    private val displayedRequestQueryState: androidx.compose.runtime.MutableState<String>,
    private val displayedRequestGroupState: androidx.compose.runtime.MutableState<String>,
    private val requestSearchGenerationState: androidx.compose.runtime.MutableState<Int>,
    private val isDashboardLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dashboardLoadIssueState: androidx.compose.runtime.MutableState<String?>,
    private val lastDashboardSyncAtMillisState: androidx.compose.runtime.MutableState<Long?>
) {
    /**
     * The request goes to the API exactly as received, and this method adds no validation of its
     * own.
     */
    suspend operator fun invoke(
        request: DocumentAppointmentCancelRequest
    ): DocumentAppointmentActionResult {
        // The call uses the token handed into the lambda rather than reading sessionState, so it
        // runs with whatever token withFreshAccess supplies.
        val result = withFreshAccess(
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
        ) { token -> api.cancelDocumentAppointment(token, request) }
        // Runs for whatever DocumentAppointmentActionResult came back, since the result is never
        // inspected; if withFreshAccess throws, this step is skipped and the exception reaches the
        // caller.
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
        // The result is handed back unchanged, and only after refreshAfterConfirmedSave has
        // returned.
        return result
    }
}
