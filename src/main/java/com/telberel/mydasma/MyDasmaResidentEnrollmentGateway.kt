/*
 * Implements the resident enrollment gateway as a thin forwarding layer: each step of the
 * enrollment flow (saving, loading and discarding a draft, household search, area lookup, location
 * validation and precheck) becomes one authenticated API request. Callers get results or
 * exceptions straight from that request, with no retry, caching or validation added here. The long
 * list of state handles is injected once and passed identically to every request, so adding a
 * constructor handle means updating each call site.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Every operation runs inside withFreshAccess with the same state handles. Each hands
 * the token it receives to exactly one ApiClient call and returns that call's result unchanged,
 * except registeredAreas, which keeps only the given barangay's areas.
 * The gateway holds no state of its own beyond these references.
 */
internal class MyDasmaResidentEnrollmentGateway(
    private val api: ApiClient,
    private val vault: SecureSessionStore,
    private val sessionRefreshCoordinator: SessionRefreshCoordinator,
    private val sessionState: MutableState<ApiSession?>,
    private val dashboardState: MutableState<Dashboard?>,
    private val accountActivityState: MutableState<List<CitizenActivity>>,
    private val context: Context,
    private val dashboardCache: EncryptedDashboardCache,
    private val noticeState: MutableState<String?>,
    private val activeRequestQueryState: MutableState<String>,
    private val activeRequestGroupState: MutableState<String>,
    private val displayedRequestQueryState: MutableState<String>,
    private val displayedRequestGroupState: MutableState<String>,
    private val requestSearchGenerationState: MutableState<Int>,
    private val isDashboardLoadingState: MutableState<Boolean>
) : ResidentEnrollmentGateway {
    /**
     * Forwards expectedRevision untouched; this layer does no revision check, so any conflict
     * handling comes from the API call's result. The token goes first here, while discardDraft,
     * households and precheck take it last, so match each ApiClient signature when editing.
     */
    override suspend fun saveDraft(contactNo: String, identity: ResidentEnrollmentIdentity, expectedRevision: Long): ResidentEnrollmentDraftState =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            api.saveResidentEnrollmentDraft(token, contactNo, identity, expectedRevision)
        }

    /**
     * Only the token is sent, so no caller input picks which draft comes back.
     */
    override suspend fun loadDraft(): ResidentEnrollmentDraftState =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            api.getResidentEnrollmentDraft(token)
        }

    /**
     * Unlike saveDraft, expectedRevision precedes the token in this API call. The returned String
     * is passed through as-is.
     */
    override suspend fun discardDraft(expectedRevision: Long): String =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            api.discardDraft(expectedRevision, token)
        }

    /**
     * Both barangay and query are forwarded as given; an empty query is not filtered or rejected
     * here.
     */
    override suspend fun households(barangay: String, query: String): List<MobileHouseholdChoice> =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            api.households(barangay, query, token)
        }

    /**
     * Fetches the whole bootstrap payload on every call and keeps nothing between calls. Only its
     * subdivisionsByBarangay map is used, narrowed to the requested barangay by
     * residentAreasForBarangay.
     */
    override suspend fun registeredAreas(barangay: String): List<String> =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            residentAreasForBarangay(api.bootstrap(token).subdivisionsByBarangay, barangay)
        }

    /**
     * Coordinates, accuracy and zoom stay strings: nothing is parsed or range-checked here, so
     * malformed values reach the API unchanged. They are passed in the same order as declared.
     */
    override suspend fun validateLocation(
        barangay: String,
        registeredLocality: String,
        latitude: String,
        longitude: String,
        accuracyMeters: String,
        source: String,
        zoom: String
    ): String =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            api.validateResidentEnrollmentLocation(token, barangay, registeredLocality, latitude, longitude, accuracyMeters, source, zoom)
        }

    /**
     * The caller supplies clientRegistrationId; it is forwarded with the identity, and the token
     * is passed last.
     */
    override suspend fun precheck(identity: ResidentEnrollmentIdentity, clientRegistrationId: String): String =
        withFreshAccess(vault, sessionRefreshCoordinator, sessionState, dashboardState, accountActivityState, api, context, dashboardCache, noticeState, activeRequestQueryState, activeRequestGroupState, displayedRequestQueryState, displayedRequestGroupState, requestSearchGenerationState, isDashboardLoadingState) { token ->
            api.precheckResidentEnrollment(identity, clientRegistrationId, token)
        }
}
