package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Submit a new request from the citizen flow.
 * Failures are reported through [onComplete] together with whether the create call may already have been sent.
 */
internal suspend fun submitNewServiceRequest(
    scope: CoroutineScope,
    onComplete: (CitizenCreateOutcome) -> Unit,
    dashboardState: MutableState<Dashboard?>,
    api: ApiClient,
    request: NewServiceRequest,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    sessionState: MutableState<ApiSession?>,
    accountActivityState: MutableState<List<CitizenActivity>>,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    noticeState: MutableState<String?>,
    activeRequestQueryState: MutableState<String>,
    activeRequestGroupState: MutableState<String>,
    displayedRequestQueryState: MutableState<String>,
    displayedRequestGroupState: MutableState<String>,
    requestSearchGenerationState: MutableState<Int>,
    isDashboardLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    dashboardLoadIssueState: MutableState<String?>,
    lastDashboardSyncAtMillisState: MutableState<Long?>,
) {
    // Set once the create call may have reached the API, so a later failure is reported as possibly accepted.
    var createAttemptMayHaveBeenAccepted = false
    // Once true, CONFIRMED has already gone to onComplete, so the catch block must not report a
    // second outcome.
    var createReturnedSuccessfully = false
    try {
        val dashboard = readDashboard(dashboardState)
        // The profile must be loaded before a request can be submitted.
            ?: throw ApiFailure("Wait for your MyGenTri profile to finish loading before submitting a request.")
        // Gate failures throw before the attempt flag is set, so they are reported as never sent.
        if (!dashboard.canStartResidentRequests()) {
            throw ApiFailure(residentRequestGatePresentation(dashboard).message)
        }

        // Set before the call, not after, because a throw from inside it cannot show whether the
        // API stored the request.
        createAttemptMayHaveBeenAccepted = true
        val reference = withFreshAccess(
            vault,
            sessionRefreshCoordinator,
            sessionState,
            dashboardState,
            accountActivityState,
            api,
            context,
            dashboardCache,
            noticeState,
            activeRequestQueryState,
            activeRequestGroupState,
            displayedRequestQueryState,
            displayedRequestGroupState,
            requestSearchGenerationState,
            isDashboardLoadingState,
        ) { accessToken ->
            sendServiceRequest(api, request, accessToken)
        }
        createReturnedSuccessfully = true
        setNotice(noticeState, reference)
        setError(errorState, null)
        onComplete(CitizenCreateOutcome.CONFIRMED)

        // Success has already been reported above; if this refresh fails, only the error text is shown.
        refreshAfterConfirmedSave(
            vault,
            scope,
            context,
            api,
            sessionRefreshCoordinator,
            sessionState,
            dashboardState,
            accountActivityState,
            dashboardCache,
            noticeState,
            activeRequestQueryState,
            activeRequestGroupState,
            displayedRequestQueryState,
            displayedRequestGroupState,
            requestSearchGenerationState,
            isDashboardLoadingState,
            dashboardLoadIssueState,
            lastDashboardSyncAtMillisState,
        )
    } catch (cancelled: CancellationException) {
        // Must come before the general catch, which would otherwise take it as an Exception.
        // Cancellation reports no outcome and sets no error.
        throw cancelled
    } catch (error: Exception) {
        setError(errorState, error.message)
        if (!createReturnedSuccessfully) {
            // This is reached only before CONFIRMED was reported, so onComplete runs at most once
            // per call.
            onComplete(citizenCreateFailureOutcome(createAttemptMayHaveBeenAccepted, error))
        }
    }
}
