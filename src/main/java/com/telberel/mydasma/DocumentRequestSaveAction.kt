/*
 * Saves a document request update through withFreshAccess, then starts a dashboard refresh and
 * shows the returned message as a notice. The steps run in a fixed order: the update call, then
 * refreshAfterConfirmedSave with the same shared state plus the coroutine scope, load issue and
 * last sync time, then setNotice. The message from the update operation is both shown to the user
 * and returned to the caller.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same state as the availability request, plus a CoroutineScope, the dashboard load
 * issue and the last sync time. Only the post-save refresh uses those three extra values.
 */
internal class DocumentRequestSaveAction(
    private val api: ApiClient,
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
    private val lastDashboardSyncAtMillis: MutableState<Long?>
) : suspend (DocumentRequestUpdate) -> String {
    override suspend fun invoke(update: DocumentRequestUpdate): String {
        // The update is passed as the action to withFreshAccess. If that call throws,
        // the refresh and notice below never run.
        val message = withFreshAccess(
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
            operation = UpdateServiceRequestAction(
                api = api,
                request = update
            )::invoke
        )
        // Runs only after the update call has returned a message, and it reuses every state holder
        // that withFreshAccess received.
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
        // The notice is set after the refresh call returns, so any notice the refresh set before
        // returning is overwritten with the save message.
        setNotice(notice, message)
        return message
    }
}
