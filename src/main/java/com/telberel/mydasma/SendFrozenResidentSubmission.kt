/*
 * Sends an already prepared resident submission under a fresh access session. It first builds the
 * send operation for this submission, owner and session identity. It then runs that operation
 * through withFreshAccess together with the session, dashboard and request-search state, and
 * returns the string that withFreshAccess produces.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * This sends the given submission and never reads the draft or photo URI again. A retry carries
 * exactly what was passed in.
 */
internal suspend fun sendFrozenResidentSubmission(
    api: ApiClient,
    vault: SecureSessionStore,
    owner: Long,
    submissionIdentity: String?,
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
    submission: FrozenResidentSubmission
): String {
    // The operation is built once, before withFreshAccess runs. If withFreshAccess invokes it more
    // than once, each call therefore uses the same submission, owner and identity.
    val send = residentSubmissionSend(api, submission, vault, owner, submissionIdentity)
    return withFreshAccess(
        vault,
        sessionRefreshCoordinator,
        sessionState,
        dashboardState,
        accountActivityState,
        api,
        context,
        dashboardCache,
        noticeState,
        activeRequestQueryState,
        activeRequestGroupState,
        displayedRequestQueryState,
        displayedRequestGroupState,
        requestSearchGenerationState,
        isDashboardLoadingState,
        send
    )
}
