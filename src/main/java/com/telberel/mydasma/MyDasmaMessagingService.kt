package com.telberel.mydasma

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the app's pushes: citywide alerts, which anyone may see, and workflow updates, which
 * are shown only to the signed-in account they are bound to. A message that fails its policy is
 * dropped without a trace.
 */
class MyDasmaMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["scope"].orEmpty().startsWith("citywide_")) {
            val alert = PublicCitywidePushPolicy.parse(data, System.currentTimeMillis() / 1000L) ?: return
            MyDasmaNotifications.postCitywide(this, alert)
            return
        }
        val key = data["notification_key"].orEmpty().trim()
        if (!WorkflowPushPolicy.acceptsKey(key)) return
        val title = data["title"].orEmpty().trim()
        val body = data["body"].orEmpty().trim()
        if (title.isBlank() || body.isBlank()) return
        val vault = SecureSessionStore(this)
        // The binding names the account and this device; a push for an earlier account or another
        // device's session is not shown.
        val accountId = vault.sessionAccountId() ?: return
        if (!PushOwnerBinding.matches(data["owner_binding"], accountId, vault.deviceId())) return
        MyDasmaNotifications.postAccount(
            this, key, title, body, WorkflowPushPolicy.destination(data["destination"].orEmpty()), data["reference"].orEmpty().trim()
        )
    }

    override fun onNewToken(token: String) {
        MyDasmaFcm.rememberToken(this, token)
        MyDasmaFcm.syncPublicCitywideTopics(this, tokenRotated = true)
    }
}
