package com.telberel.mydasma

import android.content.Context

/**
 * Registers this device's push token for the signed-in session, after sign-in and on each return
 * to the app, until the server confirms it for this app's Firebase project; a confirmation is good
 * for a day. The status check's schedule follows, since it polls less once pushes arrive.
 */
internal suspend fun registerPushDelivery(context: Context, api: ApiClient, vault: SecureSessionStore) {
    val session = vault.readSession() ?: return
    val sessionIdentity = vault.sessionIdentity()
    if (!vault.pushDeliveryReadyForCurrentSession()) {
        val token = MyDasmaFcm.currentToken(context)
        if (token == null) {
            vault.clearPushDeliveryReadyAfterTokenFailure(sessionIdentity)
        } else {
            // A failed call leaves the session not ready; the next return to the app tries again.
            val answer = runCatching {
                api.registerPushToken(session.accessToken, token, vault.deviceId(), MyDasmaFcm.localProjectId().orEmpty())
            }.getOrNull()
            val ready = answer != null && PushRegistrationReadiness.confirmedByServer(answer, MyDasmaFcm.localProjectId())
            vault.setPushDeliveryReady(sessionIdentity, token, ready)
        }
    }
    MyDasmaBackgroundUpdates.updateSchedule(context)
}
