/*
 * Creates a complaint in stages and reports a single CitizenCreateOutcome to the caller. Local
 * checks on the loaded dashboard run first. Then the create call runs through withFreshAccess with
 * CreateComplaintMessage as the token operation, and refreshAfterConfirmedSave reloads the shared
 * dashboard state last. Two local flags track progress: endpointAttempted tells the failure
 * mapping whether the server may have been reached, and confirmed keeps onComplete from being
 * called a second time once the save has succeeded.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Submits a new complaint with fresh access and reports the outcome to [onComplete].
 */
internal class CreateComplaintAction(
    private val onComplete: (CitizenCreateOutcome) -> Unit,
    private val dashboard: MutableState<Dashboard?>,
    private val api: ApiClient,
    private val complaint: NewComplaint,
    private val vault: SecureSessionStore,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val session: MutableState<ApiSession?>,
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
    private val scope: CoroutineScope,
    private val dashboardLoadIssue: MutableState<String?>,
    private val lastDashboardSyncAtMillis: MutableState<Long?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        // Guards the catch block so that onComplete runs at most once per invocation.
        var confirmed = false
        // This is set just before withFreshAccess, so every failure from that point on is passed
        // as requestStarted true, including a failure while refreshing the token.
        var endpointAttempted = false
        try {
            // Both checks run before any network call, so their failures are reported with
            // endpointAttempted false.
            val currentDashboard = readDashboard(dashboard)
                ?: throw ApiFailure(
                    "Wait for your MyGenTri profile to finish loading before submitting a request."
                )
            // The gate message becomes the visible error text, because the catch copies
            // caught.message into error.
            if (!currentDashboard.canStartResidentRequests()) {
                throw ApiFailure(residentRequestGatePresentation(currentDashboard).message)
            }
            endpointAttempted = true
            val noticeMessage = withFreshAccess(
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
                operation = CreateComplaintMessage(api, complaint)
            )
            // Marked right after the create call returns and before the notice is set, so a
            // failure in any later step counts as coming after confirmation.
            confirmed = true
            setNotice(notice, noticeMessage)
            setError(error, null)
            // Confirmation is reported before the refresh; a later failure only sets the error.
            onComplete(CitizenCreateOutcome.CONFIRMED)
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
                lastDashboardSyncAtMillis = lastDashboardSyncAtMillis
            )
        } catch (cancellation: CancellationException) {
            // A submission cancelled before confirmation gets no outcome at all, because
            // onComplete is skipped along with the catch below.
            throw cancellation
        } catch (caught: Exception) {
            setError(error, caught.message)
            if (!confirmed) {
                // For example, a missing dashboard fails with endpointAttempted false, while a
                // network error inside withFreshAccess fails with it true;
                // citizenCreateFailureOutcome builds the outcome from these two inputs.
                onComplete(
                    citizenCreateFailureOutcome(
                        requestStarted = endpointAttempted,
                        failure = caught
                    )
                )
            }
        }
    }
}
