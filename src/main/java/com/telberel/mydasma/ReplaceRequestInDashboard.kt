/*
 * Refetches one request's detail and puts it into the dashboard state in place of the entry with
 * the same reference. The call goes through withFreshAccess for the access token. On success the
 * error is cleared and onComplete gets true; any other exception stores its message and onComplete
 * gets false.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun replaceRequestInDashboard(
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
    onComplete: (Boolean) -> Unit,
) {
    try {
        val latest = withFreshAccess(
            vault, sessionRefreshCoordinator, session, dashboard,
            accountActivity, api, context, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery,
            displayedRequestGroup, requestSearchGeneration, isDashboardLoading,
        ) { accessToken -> api.citizenRequestDetail(accessToken, reference) }
        val current = readDashboard(dashboard)
        writeDashboard(
            dashboard,
            current?.copy(
                requests = readDashboard(dashboard)?.requests.orEmpty().map { request ->
                    if (request.reference == reference) latest else request
                },
            ),
        )
        setError(error, null)
        onComplete(true)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // exception.message may be null, so setError can get the same value as on success while
        // onComplete still receives false.
        setError(error, exception.message)
        onComplete(false)
    }
}
