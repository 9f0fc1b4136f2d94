/*
 * Submits the receiver application as a new document service request. Two checks run first: a
 * dashboard must be loaded, and that dashboard must allow resident requests. Either failure throws
 * ApiFailure with a user-facing message before any network call is made. The create call goes
 * through withFreshAccess with a token. refreshAfterConfirmedSave runs only after that call
 * returns, so a failed create never triggers a refresh.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun DocumentServiceApplication.submitDocumentRequest(
    dashboardState: MutableState<Dashboard?>,
    api: ApiClient,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    sessionState: MutableState<ApiSession?>,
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
    lastDashboardSyncAtMillisState: MutableState<Long?>
): DocumentSubmissionResult {
            // A null dashboard means the profile has not loaded yet, so the gate cannot be
            // checked; the submission is refused rather than assumed allowed.
            val dashboard = dashboardState.value
                ?: throw ApiFailure("Wait for your MyGenTri profile to finish loading before submitting a request.")
            // Residents who are not yet allowed to file requests get the gate's explanation instead.
            if (!dashboard.canStartResidentRequests()) {
                throw ApiFailure(residentRequestGatePresentation(dashboard).message)
            }
            // The extension receiver itself is the request body sent to the API.
            val result = withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token -> api.createDocumentServiceRequest(token, this) }
            refreshAfterConfirmedSave(vault, scope, context, api, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState, dashboardLoadIssueState, lastDashboardSyncAtMillisState)
            return result
}
