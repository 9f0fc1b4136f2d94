/*
 * Books a document appointment for the signed-in user, triggers a dashboard refresh, then returns
 * the booking call's result. The booking call runs inside withFreshAccess. The same session,
 * dashboard, search and loading state holders are handed to both withFreshAccess and
 * refreshAfterConfirmedSave, so both helpers read and write one shared set of UI state. The two
 * calls run one after the other: the refresh starts only once the booking call has returned.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are passed as the holder objects, not their current values, so any
 * write the helpers make is seen by every other holder of the same instances.
 */
internal suspend fun saveDocumentAppointmentBook(
    request: DocumentAppointmentBookRequest,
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
    scope: CoroutineScope,
    dashboardLoadIssue: MutableState<String?>,
    lastDashboardSyncAtMillis: MutableState<Long?>,
): DocumentAppointmentActionResult {
    // The booking call goes inside withFreshAccess, which supplies the token. The
    // request is passed through unchanged.
    val result = withFreshAccess(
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
    ) { token ->
        api.bookDocumentAppointment(token, request)
    }
    // Nothing checks result before this call, so it runs whatever the booking outcome is. If
    // withFreshAccess throws, this line is skipped and the exception reaches the caller. Only this
    // call receives scope, dashboardLoadIssue and lastDashboardSyncAtMillis.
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
        lastDashboardSyncAtMillis = lastDashboardSyncAtMillis,
    )
    // The booking result is returned unchanged, and only after refreshAfterConfirmedSave has
    // returned.
    return result
}
