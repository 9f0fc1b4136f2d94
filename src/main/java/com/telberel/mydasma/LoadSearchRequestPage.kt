/*
 * Runs a new request search and replaces the dashboard's request list with the first page of
 * results. It calls searchRequestPage inside withFreshAccess, which supplies the token. After the
 * await, the caller's generation is compared with requestSearchGeneration. Only the matching
 * search writes the list, the displayed query and group, or the error.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadSearchRequestPage(
    generation: Int,
    query: String,
    group: String,
    onComplete: (Boolean) -> Unit,
    api: ApiClient,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        val page = withFreshAccess(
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
            isDashboardLoading = isDashboardLoading
        ) { token -> searchRequestPage(query, api, group, token) }
        // A newer search has started in the meantime; drop this result.
        if (generation != requestSearchGeneration.value) {
            // Stale results return here without calling onComplete.
            return
        }
        // Uses withRequestPage without append, unlike the next-page loader, which passes append =
        // true.
        writeDashboard(
            dashboard,
            dashboard.value?.let { current -> current.withRequestPage(page) }
        )
        // Stored trimmed, so a later loadNextRequestPage must pass the trimmed query for its match
        // to succeed.
        writeDisplayedRequestQuery(displayedRequestQuery, query.trim())
        writeDisplayedRequestGroup(displayedRequestGroup, group)
        onComplete(true)
    } catch (exception: CancellationException) {
        // Rethrown so cancellation is not reported as a search error.
        throw exception
    } catch (exception: Exception) {
        // A failed stale search neither sets the error nor calls onComplete.
        if (generation == requestSearchGeneration.value) {
            setError(error, exception.message)
            onComplete(false)
        }
    }
}
