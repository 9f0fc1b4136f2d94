/*
 * Runs the resident submission status query inside withFreshAccess, which hands the query a token.
 * All the session, dashboard, cache, notice and request-search states are passed to
 * withFreshAccess unchanged; this function does not read them itself.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * The lambda repeats the owner check each time withFreshAccess invokes it, and the status string,
 * which can be null, comes back as this function's result.
 */
internal suspend fun residentSubmissionStatusFresh(
    api: ApiClient,
    vault: SecureSessionStore,
    owner: Long,
    submissionIdentity: String?,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    clientRegistrationId: String
): String? = withFreshAccess(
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
) { token -> residentSubmissionStatus(api, token, vault, owner, submissionIdentity, clientRegistrationId) }
