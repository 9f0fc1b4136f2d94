/*
 * Wraps the root's many shared states and its CoroutineScope behind one object, so request screens
 * call one method per operation. Each operation launches in that scope and passes the full set of
 * states to a top-level worker or a Confirmed… object, which is then invoked with the launched
 * coroutine. Search, next page, reload and timeline paging share the query, group and generation
 * states. Saves, feedback and rating also get the scope, the load-issue state and the last sync
 * time. Results come back through onComplete callbacks, and evidence opening reports through two
 * MutableStates owned by the screen.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The root's session and dashboard state as the request screens use it: search, paging, reload,
 * timeline pages, citizen actions, saves, feedback, rating and evidence. Work runs in the root's
 * scope, so leaving a screen does not cut a save off half-way.
 */
internal class CitizenRequestsGateway(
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
    private val lastDashboardSyncAtMillis: MutableState<Long?>,
    private val error: MutableState<String?>
) {
    /**
     * Both read the shared state at call time, not a copy taken when the gateway was built.
     */
    val activeQuery: String get() = activeRequestQuery.value
    val activeGroup: String get() = activeRequestGroup.value

    /** The signed-in token for images; null once signed out. */
    val accessToken: String? get() = session.value?.accessToken

    /** Starts a new search; a newer one makes this one's answer moot. */
    fun search(query: String, group: String, onComplete: (Boolean) -> Unit) {
        // The counter is bumped before launching, and this call's number goes to the loader along
        // with the shared counter.
        requestSearchGeneration.value += 1
        val generation = requestSearchGeneration.value
        // The active query and group change at once. The displayed ones are passed separately and
        // are left to the loader.
        activeRequestQuery.value = query
        activeRequestGroup.value = group
        scope.launch {
            loadSearchRequestPage(
                generation, query, group, onComplete, api, vault, sessionRefreshCoordinator, session, dashboard,
                accountActivity, context, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
                displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading, error
            )
        }
    }

    /** Appends the page after the list's cursor, for the list that is shown. */
    fun loadNext(onComplete: (Boolean) -> Unit) {
        // The cursor is read now from the current dashboard, and is empty when there is no request
        // page.
        val cursor = dashboard.value?.requestPage?.nextCursor.orEmpty()
        scope.launch {
            // Uses the displayed query and group, not the active ones, so the appended page
            // belongs to the list on screen, tagged with the current generation.
            loadNextRequestPage(
                displayedRequestQuery.value, displayedRequestGroup.value, onComplete, requestSearchGeneration.value,
                displayedRequestQuery, displayedRequestGroup, api, cursor, vault, sessionRefreshCoordinator, session,
                dashboard, accountActivity, context, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
                requestSearchGeneration, isDashboardLoading, error
            )
        }
    }

    /**
     * Hands the reference and callback to replaceRequestInDashboard in the root scope. The detail
     * screen calls this once per reference it shows.
     */
    fun reload(reference: String, onComplete: (Boolean) -> Unit) {
        scope.launch {
            replaceRequestInDashboard(
                api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache,
                notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                requestSearchGeneration, isDashboardLoading, error, reference, onComplete
            )
        }
    }

    /**
     * The cursor comes from the request's timelinePage. Merging and the outcome passed to
     * onComplete are left to mergeRequestTimelinePage.
     */
    fun loadTimelinePage(reference: String, cursor: String, onComplete: (Boolean) -> Unit) {
        scope.launch {
            mergeRequestTimelinePage(
                api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache,
                notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                requestSearchGeneration, isDashboardLoading, error, reference, cursor, onComplete
            )
        }
    }

    fun act(input: CitizenRequestActionInput, onComplete: (Boolean) -> Unit) {
        scope.launch {
            // A ConfirmedRequestAction is built with all shared state and then invoked with the
            // launched coroutine as its scope.
            ConfirmedRequestAction(
                onComplete, api, input, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context,
                dashboardCache, notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery,
                displayedRequestGroup, requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue,
                lastDashboardSyncAtMillis, error
            )(this)
        }
    }

    /** A service request update (cancel, confirm, dispute, more information) with a message. */
    fun saveServiceUpdate(reference: String, requestAction: String, message: String, onComplete: (Boolean) -> Unit) {
        scope.launch {
            ConfirmedRequestSave(
                onComplete, api, reference, requestAction, message, vault, sessionRefreshCoordinator, session,
                dashboard, accountActivity, context, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
                displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading, scope,
                dashboardLoadIssue, lastDashboardSyncAtMillis, error
            )(this)
        }
    }

    /**
     * The response type is passed as given, such as "satisfied" or "not_satisfied" from the
     * feedback card.
     */
    fun sendFeedback(reference: String, responseType: String, message: String, onComplete: (Boolean) -> Unit) {
        scope.launch {
            ConfirmedSaveWithNotice(
                onComplete, api, reference, responseType, message, vault, sessionRefreshCoordinator, session,
                dashboard, accountActivity, context, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
                displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading, scope,
                dashboardLoadIssue, lastDashboardSyncAtMillis, error
            )(this)
        }
    }

    /** The document rating; a failure is shown as the error. */
    fun rate(reference: String, overallRating: Int, comment: String, onComplete: (Boolean) -> Unit) {
        scope.launch {
            val sent = runCatching {
                ConfirmedSubmitAction(
                    api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache,
                    notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                    requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
                )(reference, overallRating, comment)
            }
            // Cancellation is rethrown so the coroutine stops instead of reporting the
            // cancellation as a failed rating.
            sent.exceptionOrNull()?.let { if (it is java.util.concurrent.CancellationException) throw it }
            // Passes the failure's message, or null after success, and then reports whether the
            // submit succeeded.
            setError(error, sent.exceptionOrNull()?.message)
            onComplete(sent.isSuccess)
        }
    }

    /** Opens a submitted file from the screen's own context, since a viewer starts from an activity. */
    fun openEvidence(
        screenContext: Context,
        evidence: CitizenRequestEvidenceAttachment,
        evidenceOpenIssue: MutableState<Boolean>,
        evidenceOpeningId: MutableState<Long?>
    ) {
        // Set before launching, so the screen's pills disable at once, before any network work
        // starts.
        evidenceOpeningId.value = evidence.id
        scope.launch {
            runCatching {
                // The fresh token goes straight to openCitizenEvidenceAttachment, which also
                // receives both states and so handles the non-failure path itself.
                withFreshAccess(
                    vault, sessionRefreshCoordinator, session, dashboard, accountActivity, api, context, dashboardCache,
                    notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                    requestSearchGeneration, isDashboardLoading
                ) { token -> openCitizenEvidenceAttachment(screenContext, evidence, token, evidenceOpenIssue, evidenceOpeningId) }
            }.onFailure {
                // Cancellation is rethrown. Any other failure raises the issue flag and clears the
                // opening id, which enables the pills again.
                if (it is java.util.concurrent.CancellationException) throw it
                evidenceOpenIssue.value = true
                evidenceOpeningId.value = null
            }
        }
    }
}
