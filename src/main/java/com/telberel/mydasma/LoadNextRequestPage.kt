/*
 * Loads the page after the given cursor for the shown search and appends it to the dashboard. It
 * stops early if the query or group differs from the displayed one. Otherwise it calls
 * requestPageWithToken inside withFreshAccess, which supplies the token. Once the page arrives,
 * the caller's generation is checked against requestSearchGeneration, so a result or error from a
 * superseded search changes nothing. onComplete gets true only after the page is written.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadNextRequestPage(
    query: String,
    group: String,
    onComplete: (Boolean) -> Unit,
    generation: Int,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    api: ApiClient,
    cursor: String,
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
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Only extend the list that is currently shown.
    if (query != readDisplayedRequestQuery(displayedRequestQuery) ||
        group != readDisplayedRequestGroup(displayedRequestGroup)
    ) {
        // The match is exact: a search for "  tax " is displayed as "tax", so paging must pass the
        // trimmed text or it stops here.
        onComplete(false)
        return
    }
    try {
        val nextPage = withFreshAccess(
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
        ) { token -> requestPageWithToken(api, cursor, group, query, token) }
        // Checked after the await, because a new search may have bumped the generation while this
        // page loaded; appending then would mix two result sets.
        if (generation == requestSearchGeneration.value) {
            // append = true extends the current list; with no dashboard loaded, null is passed on
            // instead of one built from this page.
            writeDashboard(
                dashboard,
                dashboard.value?.let { current ->
                    current.withRequestPage(nextPage, append = true)
                }
            )
            setError(error, null)
            onComplete(true)
        } else {
            onComplete(false)
        }
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an error by
        // the catch below.
        throw exception
    } catch (exception: Exception) {
        // A newer search owns the error state, as it owns the list.
        if (generation == requestSearchGeneration.value) setError(error, exception.message)
        onComplete(false)
    }
}
