package com.telberel.mydasma

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * The background status check MyDasmaBackgroundUpdates schedules: loads the signed-in citizen's
 * dashboard with the stored session and shows each unread notification not shown before. Without
 * a session it does nothing.
 */
class MyDasmaStatusWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val vault = SecureSessionStore(applicationContext)
        val session = vault.readSession() ?: return Result.success()
        val api = ApiClient(BuildConfig.API_BASE_URL)
        val dashboard = try {
            SessionRefreshCoordinator().execute(
                attemptedSession = session,
                currentSession = vault::readSession,
                request = { token -> api.bootstrap(token) },
                refresh = { expired -> api.refresh(expired.refreshToken, vault.deviceId(), vault.refreshOperationId(expired)) },
                onRefreshed = { refreshed ->
                    if (!vault.rotateSession(session, refreshed)) throw CancellationException("Account changed")
                },
                onAuthoritativeSessionEnd = { failure ->
                    vault.lockForReauthentication(failure.purgeLocalWork)
                    MyDasmaNotifications.clearAccountNotifications(applicationContext)
                },
                sessionIdentity = vault::sessionIdentity
            )
        } catch (failure: ApiFailure) {
            // An ended session stops the checks until the next sign-in; anything else tries again later.
            if (!failure.authoritativeRejection) return Result.retry()
            MyDasmaBackgroundUpdates.updateSchedule(applicationContext)
            return Result.success()
        } catch (_: CancellationException) {
            // The account changed while this ran; its answer belongs to no one now.
            return Result.success()
        }
        // Oldest first, so the newest shows on top.
        dashboard.notifications.filter { !it.isRead }.asReversed().forEach {
            MyDasmaNotifications.postAccount(
                applicationContext, it.key, it.title, it.message,
                WorkflowPushPolicy.destination(it.destinationScreen), it.reference
            )
        }
        return Result.success()
    }
}
