/*
 * Runs an appointment availability query through withFreshAccess, so the lookup gets a token from
 * the session store and refresh coordinator. None of the MutableState fields are read here. They
 * are only passed on to withFreshAccess.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Built once with the shared state holders. Each call changes only the three lookup arguments.
 */
internal class AppointmentAvailabilityRequest(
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
     * A new AppointmentAvailabilityLookup is created for each call, so calls with different
     * arguments never share lookup parameters.
     */
    override suspend fun invoke(
        barangay: String,
        serviceCode: String,
        catalogVersion: String
    ): DocumentAppointmentAvailability {
        // The result or exception from withFreshAccess passes through unchanged, because nothing
        // here catches or retries.
        return withFreshAccess(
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
            operation = AppointmentAvailabilityLookup(
                api = api,
                barangay = barangay,
                serviceCode = serviceCode,
                catalogVersion = catalogVersion
            )
        )
    }
}
