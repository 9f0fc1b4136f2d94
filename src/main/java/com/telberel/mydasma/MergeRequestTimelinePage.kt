/*
 * Fetches the next page of one request's timeline, starting at the cursor, and merges it into that
 * request in the dashboard state. The call goes through withFreshAccess, which supplies the access
 * token. On success the error is cleared and onComplete gets true; any other exception stores its
 * message and onComplete gets false.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun mergeRequestTimelinePage(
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
    error: MutableState<String?>,
    reference: String,
    cursor: String,
    onComplete: (Boolean) -> Unit,
) {
    try {
        val page = withFreshAccess(
            vault, sessionRefreshCoordinator, session, dashboard,
            accountActivity, api, context, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery,
            displayedRequestGroup, requestSearchGeneration, isDashboardLoading,
        ) { accessToken -> api.citizenRequestTimelinePage(accessToken, reference, cursor) }
        val current = readDashboard(dashboard)
        // If the dashboard is null, null is written back. Requests with another reference pass
        // through unchanged, and if no request matches, the fetched page is dropped.
        writeDashboard(
            dashboard,
            current?.copy(
                requests = readDashboard(dashboard)?.requests.orEmpty().map { request ->
                    if (request.reference != reference) return@map request
                    // Append the new page, dropping events already present in the timeline.
                    request.copy(
                        timelinePage = page.page,
                        timeline = (request.timeline + page.events).distinctBy {
                            // Events that match in status, title, details and createdAt, joined
                            // with a unit separator, count as duplicates. distinctBy keeps the
                            // first one, so an existing event wins over the same event in the new
                            // page.
                            listOf(it.status, it.title, it.details, it.createdAt).joinToString("\u001f")
                        },
                    )
                },
            ),
        )
        setError(error, null)
        onComplete(true)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failure.
        throw exception
    } catch (exception: Exception) {
        setError(error, exception.message)
        onComplete(false)
    }
}
