/*
 * Saves a confirmation on an existing service request, then reloads the dashboard before it
 * reports any outcome. The class is a suspend function value that takes a coroutine scope.
 * Invoking it runs the update through withFreshAccess, which is handed the session, cache and
 * request-search state so the call gets a current token. It then calls refreshAfterConfirmedSave
 * with the same shared state plus the sync fields. The notice, the error and onComplete are
 * touched only after both steps return, so the caller gets true only when the save and the refresh
 * both finished.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ConfirmedRequestSave(
    private val onComplete: (Boolean) -> Unit,
    private val api: ApiClient,
    private val reference: String,
    private val requestAction: String,
    private val message: String,
    private val vault: SecureSessionStore,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val session: MutableState<ApiSession?>,
    private val dashboard: MutableState<Dashboard?>,
    private val accountActivity: MutableState<List<CitizenActivity>>,
    private val context: Context,
    private val dashboardCache: EncryptedDashboardCache,
    private val notice: MutableState<String?>,
    private val activeRequestQuery: MutableState<String>,
    private val activeRequestGroup: MutableState<String>,
    private val displayedRequestQuery: MutableState<String>,
    private val displayedRequestGroup: MutableState<String>,
    private val requestSearchGeneration: MutableState<Int>,
    private val isDashboardLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dashboardLoadIssue: MutableState<String?>,
    private val lastDashboardSyncAtMillis: MutableState<Long?>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        try {
            // The lambda receives the token from withFreshAccess, and its string result is held
            // back as the notice until the refresh below has also run.
            val noticeMessage = withFreshAccess(
                vault = vault,
                sessionRefreshCoordinator = sessionRefreshCoordinator,
                session = session,
                dashboard = dashboard,
                accountActivity = accountActivity,
                api = api,
                context = context,
                dashboardCache = dashboardCache,
                notice = notice,
                activeRequestQuery = activeRequestQuery,
                activeRequestGroup = activeRequestGroup,
                displayedRequestQuery = displayedRequestQuery,
                displayedRequestGroup = displayedRequestGroup,
                requestSearchGeneration = requestSearchGeneration,
                isDashboardLoading = isDashboardLoading,
                operation = { updateServiceRequestConfirmation(api, reference, requestAction, message, it) }
            )
            // The refresh runs before success is reported, unlike CreateComplaintAction, so a
            // refresh failure reaches the catch and the caller gets false.
            refreshAfterConfirmedSave(
                vault = vault,
                scope = scope,
                context = context,
                api = api,
                sessionRefreshCoordinator = sessionRefreshCoordinator,
                session = session,
                dashboard = dashboard,
                accountActivity = accountActivity,
                dashboardCache = dashboardCache,
                notice = notice,
                activeRequestQuery = activeRequestQuery,
                activeRequestGroup = activeRequestGroup,
                displayedRequestQuery = displayedRequestQuery,
                displayedRequestGroup = displayedRequestGroup,
                requestSearchGeneration = requestSearchGeneration,
                isDashboardLoading = isDashboardLoading,
                dashboardLoadIssue = dashboardLoadIssue,
                lastDashboardSyncAtMillis = lastDashboardSyncAtMillis
            )
            setNotice(notice, noticeMessage)
            // Clearing the error on success removes any message left over from an earlier failed
            // attempt.
            setError(error, null)
            onComplete(true)
        } catch (cancellation: CancellationException) {
            // Rethrown before the general Exception handler, so a cancelled coroutine stops
            // without setting an error or calling onComplete.
            throw cancellation
        } catch (caught: Exception) {
            // Changes are uncertain here: the save may already have completed
            // before a refresh or local-state failure occurred.
            setError(error, caught.message)
            onComplete(false)
        }
    }
}
