/*
 * Looks up the server's receipt for a document submission, identified by a client-side submission
 * id, and returns it to the caller. The API call runs inside withFreshAccess, which hands the
 * lambda a token. When the receipt reports the document as received, the same post-save refresh
 * used after a confirmed save is started. Every session, dashboard, search and loading state
 * holder is passed through unchanged to both helpers.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun receiptConfirm(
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
    clientSubmissionId: String,
    closeIfMissing: Boolean
): DocumentSubmissionReceipt {
            // The closeIfMissing flag is forwarded untouched to the API call, which takes it
            // together with the submission id.
            val receipt = withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token -> api.documentSubmissionReceipt(token, clientSubmissionId, closeIfMissing) }
            // Only a RECEIVED receipt triggers the refresh; any other state comes back without
            // touching the dashboard, and an exception from the lookup skips the refresh entirely.
            if (receipt.state == DocumentReceiptState.RECEIVED) {
                refreshAfterConfirmedSave(vault, scope, context, api, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState, dashboardLoadIssueState, lastDashboardSyncAtMillisState)
            }
            return receipt
}
