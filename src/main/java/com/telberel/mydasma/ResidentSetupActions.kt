/*
 * Bundles the root's scope, services and shared Compose state into one object for resident setup.
 * The gateway and both submit methods work against the same session, dashboard, notice and
 * request-search states. Only the correction path also gets dashboardLoadIssue. Each submit
 * launches a coroutine and returns at once, so its outcome arrives only through onComplete.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * What the root hands resident setup: the enrollment gateway and the two submissions, each run in
 * the root's scope against the root's session, dashboard, notice and error.
 */
internal class ResidentSetupActions(
    private val scope: CoroutineScope,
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
    private val error: MutableState<String?>,
    private val dashboardLoadIssue: MutableState<String?>
) {
    /**
     * Built once per instance with the same states the submissions use, so the gateway's loads and
     * the submissions' updates land in one dashboard.
     */
    val gateway: ResidentEnrollmentGateway = MyDasmaResidentEnrollmentGateway(
        api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, context, dashboardCache, notice,
        activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
        isDashboardLoading
    )
    /**
     * One recovery store per instance serves every profile submission; the correction path is not
     * given it.
     */
    private val recovery = ResidentSubmissionRecoveryStore(context)

    fun submitProfile(draft: CitizenResidentProfileDraft, residentPhotoUri: Uri?, onComplete: (Boolean, String?) -> Unit) {
        // The coroutine lives in the root's scope rather than the caller's, and the method returns
        // before the submission has done anything.
        scope.launch {
            submitResidentProfile(
                vault, recovery, context, residentPhotoUri, draft, onComplete, api, sessionRefreshCoordinator, session,
                dashboard, accountActivity, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
                displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading, error
            )
        }
    }

    fun submitCorrection(
        enrollmentId: Long,
        fields: Map<String, String>,
        residentPhotoUri: Uri?,
        photoConsentBasis: String?,
        residentPhotoCapturedAt: String?,
        onComplete: (Boolean) -> Unit
    ) {
        scope.launch {
            // Unlike submitProfile, this passes dashboardLoadIssue as well as error, and its
            // onComplete carries only a Boolean with no message.
            submitResidentCorrection(
                api, enrollmentId, fields, residentPhotoUri, photoConsentBasis, residentPhotoCapturedAt, context, vault,
                sessionRefreshCoordinator, session, dashboard, accountActivity, dashboardCache, notice, activeRequestQuery,
                activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
                isDashboardLoading, error, dashboardLoadIssue, onComplete
            )
        }
    }
}
