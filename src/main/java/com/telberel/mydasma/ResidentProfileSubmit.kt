/*
 * Submits a resident profile for the signed-in account and then updates the screen to match. It
 * binds the work to the current account and session identity. It hands recovery lookup,
 * preparation, status checks, sending and clearing to reconcileResidentSubmission as callbacks,
 * and gets back a note to show. On success it deletes the camera photos and marks the profile as
 * under review in the dashboard state. If no profile setup exists yet, a new one is built with the
 * same review values; if no dashboard is loaded, the state stays null. It then reports completion
 * and only after that reloads the dashboard. A change of account ends the work as a cancellation,
 * while any other failure is shown as an error and reported through onComplete.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.submitResidentProfile(
    vault: SecureSessionStore,
    residentSubmissionRecovery: ResidentSubmissionRecoveryStore,
    context: Context,
    residentPhotoUri: Uri?,
    draft: CitizenResidentProfileDraft,
    onComplete: (Boolean, String?) -> Unit,
    api: ApiClient,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    sessionState: MutableState<ApiSession?>,
    dashboardState: MutableState<Dashboard?>,
    accountActivityState: MutableState<List<CitizenActivity>>,
    dashboardCache: EncryptedDashboardCache,
    noticeState: MutableState<String?>,
    activeRequestQueryState: MutableState<String>,
    activeRequestGroupState: MutableState<String>,
    displayedRequestQueryState: MutableState<String>,
    displayedRequestGroupState: MutableState<String>,
    requestSearchGenerationState: MutableState<Int>,
    isDashboardLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    try {
        // Without a stored account there is nothing to submit for, so this fails at once and the
        // catch below shows the message to the user.
        val accountId = vault.sessionAccountId()
            ?: throw ApiFailure("Sign in is required.")
        // The identity is read once here, so every later ownership check compares against the
        // session that started this submission, not whatever session is current later.
        val submissionIdentity = vault.sessionIdentity()
        // This check runs once before any work and is also passed on as requireOwner. It throws
        // CancellationException rather than ApiFailure so that the catch below rethrows it instead
        // of showing an error for an account that has since changed.
        val requireSubmissionOwner = {
            if (!vault.ownsAccountSession(accountId, submissionIdentity)) throw CancellationException(
                "Resident submission account changed"
            )
        }
        requireSubmissionOwner()
        // Every callback is bound to the same accountId and submissionIdentity, so recovery data,
        // status checks, sends and clearing all act for one account. The status callback receives
        // a client registration id from reconcileResidentSubmission, and the returned string
        // becomes the success notice.
        val note = reconcileResidentSubmission(
            pendingId = residentSubmissionRecovery.pendingId(accountId),
            loadFrozen = {
                loadFrozenSubmission(
                    residentSubmissionRecovery,
                    accountId
                )
            },
            prepare = {
                prepareResidentEnrollmentSubmission(
                    residentPhotoUri = residentPhotoUri,
                    draft = draft,
                    vault = vault,
                    api = api,
                    owner = accountId,
                    submissionIdentity = submissionIdentity,
                    context = context,
                    recovery = residentSubmissionRecovery
                )
            },
            status = {
                residentSubmissionStatusFresh(
                    api = api,
                    vault = vault,
                    owner = accountId,
                    submissionIdentity = submissionIdentity,
                    sessionRefreshCoordinator = sessionRefreshCoordinator,
                    session = sessionState,
                    dashboard = dashboardState,
                    accountActivity = accountActivityState,
                    context = context,
                    dashboardCache = dashboardCache,
                    notice = noticeState,
                    activeRequestQuery = activeRequestQueryState,
                    activeRequestGroup = activeRequestGroupState,
                    displayedRequestQuery = displayedRequestQueryState,
                    displayedRequestGroup = displayedRequestGroupState,
                    requestSearchGeneration = requestSearchGenerationState,
                    isDashboardLoading = isDashboardLoadingState,
                    clientRegistrationId = it
                )
            },
            submit = { submission ->
                sendFrozenResidentSubmission(
                    api = api,
                    vault = vault,
                    owner = accountId,
                    submissionIdentity = submissionIdentity,
                    sessionRefreshCoordinator = sessionRefreshCoordinator,
                    sessionState = sessionState,
                    dashboardState = dashboardState,
                    accountActivityState = accountActivityState,
                    context = context,
                    dashboardCache = dashboardCache,
                    noticeState = noticeState,
                    activeRequestQueryState = activeRequestQueryState,
                    activeRequestGroupState = activeRequestGroupState,
                    displayedRequestQueryState = displayedRequestQueryState,
                    displayedRequestGroupState = displayedRequestGroupState,
                    requestSearchGenerationState = requestSearchGenerationState,
                    isDashboardLoadingState = isDashboardLoadingState,
                    submission = submission
                )
            },
            clear = { residentSubmissionRecovery.clear(accountId) },
            requireOwner = requireSubmissionOwner
        )
        // The camera photos are deleted only after reconciliation returns without throwing, so any
        // failure above leaves both files in place.
        deleteResidentEnrollmentCameraPhoto(context, residentPhotoUri)
        deleteResidentEnrollmentCameraPhoto(context, draft.housePhotoUri)
        // Show the profile as under review until the dashboard is reloaded.
        dashboardState.value = readDashboard(dashboardState)?.copy(
            profileSetup = readDashboard(dashboardState)?.profileSetup?.copy(
                stage = "for_approval",
                status = "For Review",
                canSubmitRequests = false,
                message = "Waiting for barangay review.",
                actionLabel = "View status"
            ) ?: ResidentProfileSetup(
                stage = "for_approval",
                status = "For Review",
                canSubmitRequests = false,
                message = "Waiting for barangay review.",
                actionLabel = "View status"
            )
        )
        setNotice(noticeState, note)
        setError(errorState, null)
        onComplete(true, null)
        // Success has already been reported, so runCatching keeps a failed reload from being
        // treated as a failed submission. On failure the locally marked under-review dashboard
        // stays; the reloaded dashboard is assigned only on success.
        runCatching {
            loadAuthenticatedDashboard(
                vault = vault,
                api = api,
                sessionRefreshCoordinator = sessionRefreshCoordinator,
                session = sessionState,
                dashboard = dashboardState,
                accountActivity = accountActivityState,
                context = context,
                dashboardCache = dashboardCache,
                notice = noticeState,
                activeRequestQuery = activeRequestQueryState,
                activeRequestGroup = activeRequestGroupState,
                displayedRequestQuery = displayedRequestQueryState,
                displayedRequestGroup = displayedRequestGroupState,
                requestSearchGeneration = requestSearchGenerationState,
                isDashboardLoading = isDashboardLoadingState
            )
        }.onSuccess { dashboard ->
            dashboardState.value = dashboard
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation, including an account change caught by
        // requireSubmissionOwner, reaches the coroutine instead of being reported as a failed
        // submission.
        throw cancelled
    } catch (e: Exception) {
        // For example, ApiFailure("Sign in is required.") shows that exact text, while an
        // exception with no message shows the generic retry text. The error state and the callback
        // both receive the same string.
        val message = e.message ?: "Profile could not be submitted. Please try again."
        setError(errorState, message)
        onComplete(false, message)
    }
}
