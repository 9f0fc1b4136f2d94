/*
 * Loads the signed-in account's activity list into Compose state. load() raises a loading flag and
 * runs the fetch through withFreshAccess, passing along the shared session, dashboard, cache and
 * search states. It stores the returned list and turns failures into an error message. The loading
 * flag is lowered on every exit path.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal class AccountActivityLoader(
    private val isAccountActivityLoading: MutableState<Boolean>,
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
    private val error: MutableState<String?>,
) {
    suspend fun load() {
        isAccountActivityLoading.value = true
        try {
            // withFreshAccess returns the block's result, and only then does it replace
            // accountActivity, so a failure keeps the previous list on screen.
            withFreshAccess(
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
            ) {
                api.fetchAccountActivity(it)
            }.also { accountActivity.value = it }
            error.value = null
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of falling into the generic
            // catch below and showing up as an error message.
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message
        } finally {
            // Kept in finally so the flag clears after success, failure and cancellation alike.
            isAccountActivityLoading.value = false
        }
    }
}
