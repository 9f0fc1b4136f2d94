/*
 * Carries out a confirmed citizen request action and then refreshes the screen data, packaged as a
 * suspend function value that takes a CoroutineScope. The action goes through withFreshAccess,
 * which hands a token to a CitizenRequestActionCall bound to the fixed input.
 * refreshAfterConfirmedSave then runs with the same MutableState holders the caller passed in.
 * Only after both return are the notice, the error and onComplete updated.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ConfirmedRequestAction(
    private val onComplete: (Boolean) -> Unit,
    private val api: ApiClient,
    private val input: CitizenRequestActionInput,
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
    private val lastDashboardSyncAtMillisState: MutableState<Long?>,
    private val errorState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        try {
            // The lambda gets its token from withFreshAccess, and its CitizenRequestActionResult
            // becomes result, whose message is held until the refresh below finishes.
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
            ) { token ->
                CitizenRequestActionCall(api = api, input = input)(token)
            }
            // This runs only if the action returned without throwing. If the refresh throws, the
            // catch below runs, so onComplete gets false and result.message is never shown, even
            // though the action already returned.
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
            setNotice(noticeState, result.message)
            setError(errorState, null)
            // onComplete(true) is reached only after the action, the refresh, setNotice and
            // setError have all returned.
            onComplete(true)
        } catch (error: CancellationException) {
            // CancellationException extends Exception, so without this branch the one below would
            // report a coroutine cancellation as an error and call onComplete(false).
            throw error
        } catch (error: Exception) {
            // Any other failure from the action or the refresh lands here. error.message may be
            // null, and then null is passed, the same value the success path gives setError.
            setError(errorState, error.message)
            onComplete(false)
        }
    }
}
