package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Runs one signed-in request with the stored access token, refreshing the session once when the
 * server asks for it. A refresh the server refuses for good locks the account, clears its cached
 * dashboard and notifications, and resets the signed-in state.
 */
internal suspend fun <T> withFreshAccess(
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    api: ApiClient,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    notice: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    operation: suspend (String) -> T
): T {
    val attempted = session.value ?: throw ApiFailure("Sign in is required.")
    // The session actually refreshed, so the rotation replaces exactly the tokens it started from.
    var refreshedFrom = attempted
    var ended = false
    try {
        return sessionRefreshCoordinator.execute(
            attemptedSession = attempted,
            currentSession = vault::readSession,
            request = operation,
            refresh = { expired ->
                refreshedFrom = expired
                api.refresh(expired.refreshToken, vault.deviceId(), vault.refreshOperationId(expired))
            },
            onRefreshed = { refreshed ->
                if (!vault.rotateSession(refreshedFrom, refreshed)) throw CancellationException("Account changed")
                session.value = refreshed
            },
            onAuthoritativeSessionEnd = { failure ->
                vault.lockForReauthentication(failure.purgeLocalWork)
                dashboardCache.clearAuthenticated()
                MyDasmaNotifications.clearAccountNotifications(context)
                ended = true
            },
            sessionIdentity = vault::sessionIdentity
        )
    } catch (failure: ApiFailure) {
        if (ended) {
            SessionEndedCleanup(
                vault, session, dashboard, accountActivity, activeRequestQuery, activeRequestGroup,
                displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, notice
            )()
            // The public dashboard loads next, as after any sign-out.
            isDashboardLoading.value = true
        }
        throw failure
    }
}
