package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Clears old messages, then asks for a new verification email through withFreshAccess. On
 * success the returned text becomes the notice; on failure the exception message becomes the error.
 */
internal suspend fun runResendVerification(
    error: MutableState<String?>,
    notice: MutableState<String?>,
    api: ApiClient,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    context: Context,
    dashboardCache: EncryptedDashboardCache,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    onComplete: (Boolean) -> Unit
) {
    error.value = null
    notice.value = null
    runCatching {
        withFreshAccess(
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
            operation = resendVerificationOperation(api)
        )
    }.onSuccess {
        notice.value = it
        onComplete(true)
    }.onFailure {
        // runCatching also catches coroutine cancellation, so it is rethrown here. Without this, a
        // cancelled resend would show as an error and call onComplete(false).
        if (it is CancellationException) throw it
        error.value = it.message
        onComplete(false)
    }
}
