/*
 * Builds the document desk's gateway for the root by handing the same app-wide session, dashboard,
 * search and loading states to every action behind it. Each gateway entry is either an action
 * object passed as is or a lambda that adapts its arguments and forwards them, along with those
 * shared states, to an action object or a top-level function. The catalog loader, the availability
 * loader and the queue loader are the only ones built without the scope, dashboardLoadIssue and
 * lastDashboardSyncAtMillis states.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The document desk as the root wires it: every call goes through the root's fresh-access helper
 * with the app-wide state, and every confirmed change refreshes the dashboard.
 */
internal fun rootDocumentClearanceGateway(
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
): DocumentClearanceGateway {
    // Reschedule, cancel, queue and rate are built once per gateway, so every call through the
    // lambdas below reaches the same instance and its invoke operator, not a new action.
    val reschedule = RescheduleAppointmentAction(
        api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
        activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
        isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
    )
    val cancel = CancelAppointmentAction(
        api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
        activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
        isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
    )
    // The queue loader takes only the states up to isDashboardLoading, the same shorter list as
    // the catalog and availability loaders.
    val queue = FreshQueueStateLoader(
        api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
        activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
        isDashboardLoading
    )
    // This instance serves submitCsm, which forwards reference, rating and comment to it
    // unchanged.
    val rate = ConfirmedSubmitAction(
        api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
        activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
        isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
    )
    // Submit, receipt, book and manageWaitlist call top-level functions with every shared state on
    // each call. For receipt, only an explicit true for closeIfMissing is passed on as true, so a
    // null counts as false. UpdateRequest is the only full-state action handed over directly as an
    // object rather than wrapped in a lambda.
    return DocumentClearanceGateway(
        loadCatalog = DocumentServiceCatalogLoader(
            api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
            isDashboardLoading
        ),
        loadAvailability = DocumentAppointmentAvailabilityLoader(
            api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
            isDashboardLoading
        ),
        submit = { application ->
            application.submitDocumentRequest(
                dashboard, api, vault, sessionRefreshCoordinator, session, accountActivity, context, dashboardCache,
                notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
            )
        },
        receipt = { clientSubmissionId, closeIfMissing ->
            receiptConfirm(
                api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache,
                notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis,
                clientSubmissionId, closeIfMissing == true
            )
        },
        reschedule = { reschedule(it) },
        cancel = { cancel(it) },
        book = { request ->
            saveDocumentAppointmentBook(
                request, api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context,
                dashboardCache, notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery,
                displayedRequestGroup, requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue,
                lastDashboardSyncAtMillis
            )
        },
        manageWaitlist = { request ->
            saveDocumentWaitlist(
                request, api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context,
                dashboardCache, notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery,
                displayedRequestGroup, requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue,
                lastDashboardSyncAtMillis
            )
        },
        queueState = { reference -> queue(reference) },
        submitCsm = { reference, rating, comment -> rate(reference, rating, comment) },
        updateRequest = DocumentRequestSaveAction(
            api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
            isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
        ),
    )
}
