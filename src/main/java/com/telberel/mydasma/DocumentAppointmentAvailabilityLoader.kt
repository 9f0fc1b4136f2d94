/*
 * Turns the three-argument availability lookup into a suspend function value. Each call passes its
 * barangay, service code and request reference to ApiClient.documentAppointmentAvailability inside
 * withFreshAccess. The constructor gathers the API client, secure session store, refresh
 * coordinator, dashboard cache, context and the shared Compose states for session, dashboard,
 * activity, notice, request search and loading. All of these go unchanged to withFreshAccess on
 * every call. The class holds no state of its own and reads or writes none of those states
 * directly.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

// Loads appointment availability for a document request using a freshly validated access token.
internal class DocumentAppointmentAvailabilityLoader(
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
    private val isDashboardLoading: MutableState<Boolean>
) : suspend (String, String, String) -> DocumentAppointmentAvailability {
    /**
     * The arguments reach the API in the same order they arrive. Whatever withFreshAccess returns
     * or throws comes back to the caller untouched by this method.
     */
    override suspend fun invoke(
        barangay: String,
        serviceCode: String,
        requestReference: String
    ): DocumentAppointmentAvailability {
        // The availability request uses the token handed to the block rather than session.value,
        // so it follows whatever token withFreshAccess supplies.
        return withFreshAccess(
            vault,
            sessionRefreshCoordinator,
            session,
            dashboard,
            accountActivity,
            api,
            context,
            dashboardCache,
            notice,
            activeRequestQuery,
            activeRequestGroup,
            displayedRequestQuery,
            displayedRequestGroup,
            requestSearchGeneration,
            isDashboardLoading
        ) { token ->
            api.documentAppointmentAvailability(token, barangay, serviceCode, requestReference)
        }
    }
}
