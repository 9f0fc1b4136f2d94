/*
 * Forwards the caller's state holders, vault, API client, caches, coroutine scope and session
 * refresh coordinator to myDasmaRootRefreshDashboard in one suspend call. The constructor keeps
 * the MutableState objects themselves rather than copies of their values. Whatever the shared
 * function writes to them therefore lands directly in the state the caller owns and observes. To
 * use it, build the object once with those holders, then invoke it from a coroutine, since invoke
 * is a suspend function.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Runs the shared dashboard refresh with a forced reload. */
internal class ForcedDashboardRefresh(
    private val vault: SecureSessionStore,
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val isDashboardRequestInFlight: MutableState<Boolean>,
    private val session: MutableState<ApiSession?>,
    private val isDashboardLoading: MutableState<Boolean>,
    private val dashboardLoadIssue: MutableState<String?>,
    private val dashboard: MutableState<Dashboard?>,
    private val dashboardCache: EncryptedDashboardCache,
    private val publicDashboard: MutableState<Dashboard?>,
    private val lastPublicDashboardSyncAtMillis: MutableState<Long?>,
    private val publicDashboardFromSavedCopy: MutableState<Boolean>,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val accountActivity: MutableState<List<CitizenActivity>>,
    private val context: Context,
    private val notice: MutableState<String?>,
    private val activeRequestQuery: MutableState<String>,
    private val activeRequestGroup: MutableState<String>,
    private val displayedRequestQuery: MutableState<String>,
    private val displayedRequestGroup: MutableState<String>,
    private val requestSearchGeneration: MutableState<Int>,
    private val lastDashboardSyncAtMillis: MutableState<Long?>,
    private val dashboardFromSavedCopy: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    /**
     * The return type is inferred from myDasmaRootRefreshDashboard, so a change to that function's
     * result also changes this signature. Every argument except forceRefresh is a constructor
     * field passed under the same name. A new parameter on the shared function therefore needs a
     * matching field here.
     */
    suspend operator fun invoke() = myDasmaRootRefreshDashboard(
        vault = vault,
        api = api,
        scope = scope,
        isDashboardRequestInFlight = isDashboardRequestInFlight,
        session = session,
        isDashboardLoading = isDashboardLoading,
        dashboardLoadIssue = dashboardLoadIssue,
        dashboard = dashboard,
        dashboardCache = dashboardCache,
        publicDashboard = publicDashboard,
        lastPublicDashboardSyncAtMillis = lastPublicDashboardSyncAtMillis,
        publicDashboardFromSavedCopy = publicDashboardFromSavedCopy,
        sessionRefreshCoordinator = sessionRefreshCoordinator,
        accountActivity = accountActivity,
        context = context,
        notice = notice,
        activeRequestQuery = activeRequestQuery,
        activeRequestGroup = activeRequestGroup,
        displayedRequestQuery = displayedRequestQuery,
        displayedRequestGroup = displayedRequestGroup,
        requestSearchGeneration = requestSearchGeneration,
        lastDashboardSyncAtMillis = lastDashboardSyncAtMillis,
        dashboardFromSavedCopy = dashboardFromSavedCopy,
        error = error,
        forceRefresh = true
    )
}
