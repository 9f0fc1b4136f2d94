/*
 * Runs FeedbackConfirmation with the given reference, responseType and message, using a token
 * supplied by withFreshAccess, then runs refreshAfterConfirmedSave with the caller's MutableState
 * holders. The string the feedback call returns is kept aside and only passed to setNotice once
 * the refresh is done. After that the error is set to null and onComplete(true) is called. A
 * failure in either the feedback call or the refresh instead passes the exception message to the
 * error state and calls onComplete(false), while cancellation is rethrown.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ConfirmedSaveWithNotice(
    private val onComplete: (Boolean) -> Unit,
    private val api: ApiClient,
    private val reference: String,
    private val responseType: String,
    private val message: String,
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
    /**
     * Implementing the suspend function type lets a caller invoke an instance directly, as
     * action(scope), wherever a suspend (CoroutineScope) -> Unit is expected.
     */
    override suspend fun invoke(launchScope: CoroutineScope) {
        try {
            // The value returned by FeedbackConfirmation becomes the notice. It is held here and
            // only shown after the refresh below has finished.
            val notice = withFreshAccess(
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
                FeedbackConfirmation(
                    api = api,
                    reference = reference,
                    responseType = responseType,
                    message = message
                )(token)
            }
            // This runs only after FeedbackConfirmation has returned. If the refresh throws, the
            // held notice is dropped: the catch passes the exception message to the error state
            // and onComplete receives false.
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
            setNotice(noticeState, notice)
            setError(errorState, null)
            // The callback comes last, so when it runs both the notice and the error state have
            // already been written for this outcome.
            onComplete(true)
        } catch (error: CancellationException) {
            // This is rethrown ahead of the general Exception branch, which would otherwise catch
            // it because CancellationException is a RuntimeException. Cancellation therefore never
            // reaches the error state or onComplete.
            throw error
        } catch (error: Exception) {
            // error.message may be null, and then null is passed on, just as on the success path.
            setError(errorState, error.message)
            // onComplete(false) is also reached when the feedback succeeded but the refresh
            // failed. The caller cannot tell these two cases apart from the Boolean alone.
            onComplete(false)
        }
    }
}
