/*
 * Submits a resident's enrollment correction, with an optional new camera photo, and then updates
 * the dashboard state. The photo is read first, before any network call. withFreshAccess then
 * hands an access token to residentResubmitMessage. On success the camera photo is deleted, the
 * local dashboard is patched to "For Review", the notice is set and onComplete(true) runs. A full
 * dashboard reload follows, and its failures go to dashboardLoadIssue rather than error. Any
 * exception before that point sets error and calls onComplete(false), while cancellation is always
 * rethrown.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitResidentCorrection(
    api: ApiClient,
    enrollmentId: Long,
    fields: Map<String, String>,
    residentPhotoUri: Uri?,
    photoConsentBasis: String?,
    residentPhotoCapturedAt: String?,
    context: Context,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    dashboardCache: EncryptedDashboardCache,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    dashboardLoadIssue: MutableState<String?>,
    onComplete: (completed: Boolean) -> Unit
) {
    try {
        // Without a new photo the correction is submitted without camera evidence.
        val residentPhoto = if (residentPhotoUri == null) {
            null
        } else {
            // A photo that cannot be read fails the whole submission before any request is sent,
            // ending in the catch below with onComplete(false).
            readResidentPhotoPayload(context, residentPhotoUri)
                ?: throw ApiFailure("Unable to prepare the new camera evidence. Retake the photo and try again.")
        }

        // The block's return value is the server message, which becomes the notice once the
        // submission succeeds.
        val message = withFreshAccess(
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
        ) { accessToken ->
            residentResubmitMessage(
                client = api,
                enrollmentId = enrollmentId,
                fields = fields,
                residentPhoto = residentPhoto,
                photoConsentBasis = photoConsentBasis,
                residentPhotoCapturedAt = residentPhotoCapturedAt,
                vault = vault,
                accessToken = accessToken
            )
        }
        // This runs only after the server accepted the resubmission, so a failed attempt leaves
        // the photo in place; it is reached with a null URI when no new photo was taken.
        deleteResidentEnrollmentCameraPhoto(context, residentPhotoUri)

        // The local state is patched at once so the UI shows "For Review" and blocks new requests
        // before the reload finishes; a null dashboard stays null, and a missing profileSetup is
        // replaced by a new one with the same values.
        dashboard.value = dashboard.value?.copy(
            residentEnrollment = dashboard.value?.residentEnrollment?.copy(
                status = "For Review",
                requestedFields = emptyList(),
                correctionRequestedAt = "",
                correctionNote = ""
            ),
            profileSetup = dashboard.value?.profileSetup?.copy(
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
        notice.value = message
        error.value = null
        // Success is reported before the reload, so the caller is not held up by a slow or failing
        // refresh.
        onComplete(true)

        // A failed refresh after a successful submission is only reported as a load issue.
        runCatching {
            loadAuthenticatedDashboard(
                vault = vault,
                api = api,
                sessionRefreshCoordinator = sessionRefreshCoordinator,
                session = session,
                dashboard = dashboard,
                accountActivity = accountActivity,
                context = context,
                dashboardCache = dashboardCache,
                notice = notice,
                activeRequestQuery = activeRequestQuery,
                activeRequestGroup = activeRequestGroup,
                displayedRequestQuery = displayedRequestQuery,
                displayedRequestGroup = displayedRequestGroup,
                requestSearchGeneration = requestSearchGeneration,
                isDashboardLoading = isDashboardLoading
            )
        }.onSuccess {
            dashboard.value = it
            dashboardLoadIssue.value = null
        }.onFailure { refreshIssue ->
            if (refreshIssue is CancellationException) throw refreshIssue
            // error is left cleared because the submission itself succeeded; a failure without a
            // message falls back to the fixed text.
            dashboardLoadIssue.value = refreshIssue.message
                ?: "Your correction was submitted. Live status will refresh when the connection returns."
        }
    } catch (requestError: CancellationException) {
        // Rethrown before the generic handler so that cancellation is never shown to the user as a
        // submission error.
        throw requestError
    } catch (requestError: Exception) {
        // A null exception message leaves error null rather than showing text.
        error.value = requestError.message
        onComplete(false)
    }
}
