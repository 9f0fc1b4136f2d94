package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

// Loads the document service catalog for a barangay using a freshly validated access token.
internal class DocumentServiceCatalogLoader(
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
) : suspend (String) -> DocumentServiceCatalog {
    /**
     * Implementing the suspend function type lets this object be passed wherever a catalog loader
     * taking a barangay is expected.
     */
    override suspend fun invoke(barangay: String): DocumentServiceCatalog {
        // The API call uses the token handed to the block, not session.value, so it runs with
        // whatever token withFreshAccess supplies.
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
        ) { token -> api.documentServiceCatalog(token, barangay) }
    }
}
