// Stand-in for the MyDasma backend, which can't be had here: push registration, the server's own
// request status changes that notify their owner, and the push messages the server would hand to
// Firebase (which can't be reached here), built as the server builds them.
package com.telberel.mydasma.stubs

import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object StubNotificationActions {
    fun register(backend: StubBackend) {
        backend.action("register_push_token", ::registerPushToken)
    }

    private val state: StubState get() = StubBackend.state

    /** Keeps the device's token for the account; ready only while the server has a push sender for the app's project. */
    private fun registerPushToken(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val token = call.text("token").trim()
        val deviceId = call.text("device_id").trim()
        if (token.length !in 20..1024 || deviceId.isEmpty()) throw StubRejection(422, "The push registration is incomplete.", "invalid_push_token")
        state.pushTokens[token] = account.id to deviceId
        val ready = state.pushProjectId.isNotEmpty() && call.text("project_id") == state.pushProjectId
        return StubReply.ok(JSONObject().put("push_ready", ready).put("push_project_id", state.pushProjectId))
    }

    /** The server's own operation: a request moves to [status], and its owner is notified. */
    fun advanceRequest(reference: String, status: String, title: String): StubNotification = synchronized(StubBackend) {
        val request = state.requests.first { it.reference == reference }
        request.status = status
        request.events += Triple(status, title, state.timestamp())
        val type = if (request.kind == "complaint") "complaint_event" else "service_event"
        StubNotification("$type:${state.newId()}", request.accountId, type, title, "${request.title}: $status", state.timestamp(),
            reference = reference, destinationScreen = "requests")
            .also { state.notifications += it }
    }

    /** The data of the workflow push for [notification], bound to the account and the device its session runs on. */
    fun workflowPush(notification: StubNotification): Map<String, String> = synchronized(StubBackend) {
        val deviceId = state.accessTokens.values.last { it.accountId == notification.accountId }.deviceId
        mapOf(
            "notification_key" to notification.key,
            "destination" to notification.destinationScreen,
            "title" to notification.title,
            "body" to notification.message,
            "reference" to notification.reference,
            "owner_binding" to ownerBinding(notification.accountId, deviceId),
        )
    }

    /** The data of a citywide push for an announcement, expiring [ttlSeconds] after the server's now. */
    fun citywidePush(announcementId: Long, emergency: Boolean, ttlSeconds: Long): Map<String, String> = synchronized(StubBackend) {
        val announcement = state.announcements.first { it.id == announcementId }
        mapOf(
            "scope" to if (emergency) "citywide_emergency" else "citywide_important",
            "notification_key" to "citywide_broadcast:${state.newId()}",
            "destination" to if (emergency) "emergency" else "news",
            "title" to announcement.title,
            "body" to announcement.message,
            "reference" to announcement.id.toString(),
            "priority" to if (emergency) "high" else "normal",
            "expires_at" to (state.now() / 1000 + ttlSeconds).toString(),
        )
    }

    // HMAC-SHA256 keyed by the device id over the account, as the server binds a push to its owner.
    private fun ownerBinding(accountId: Long, deviceId: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(deviceId.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")) }
            .doFinal("mydasma-push-owner-v1:$accountId".toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
