/*
 * Keeps this device's subscription to the public citywide alert topics matched to whether the app
 * may post notifications, and reports how ready citywide alerts are. A sync records the wanted
 * state under a lock, fetches the Firebase token, then walks the topics one at a time, chaining
 * each subscribe or unsubscribe off the previous completion callback. Per-topic progress is stored
 * in shared preferences, keyed by topic and tied to a SHA-256 fingerprint of the token. Only one
 * run is in flight at a time, and the finishing step starts another run when the wanted state or
 * token changed meanwhile. Each write bumps deliveryRevision so observers can re-read the status.
 */
package com.telberel.mydasma

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

object MyDasmaFcm {
    private const val TAG = "MyDasmaFcm"
    private const val TOPIC_PREFS_NAME = "mydasma_public_topic_subscription_state"
    private val publicTopics = listOf(
        PublicCitywidePushPolicy.EMERGENCY_TOPIC,
        PublicCitywidePushPolicy.IMPORTANT_TOPIC
    )
    /**
     * Guards the three fields below, which callbacks on other threads share with
     * syncPublicCitywideTopics.
     */
    private val topicLock = Any()
    private var topicOperationInFlight = false
    private var wantedTopicSubscription: Boolean? = null
    /**
     * Set only when a rotated token arrives while a run is already in flight; otherwise the new
     * run picks up the token itself.
     */
    private var rerunForRotatedToken = false
    private val mutableDeliveryRevision = MutableStateFlow(0)
    /**
     * Increases by one on every saved topic state, so collectors can refresh status without
     * polling preferences.
     */
    val deliveryRevision: StateFlow<Int> = mutableDeliveryRevision.asStateFlow()

    fun localProjectId(): String? {
        if (!configuredAtBuild()) return null
        return runCatching { FirebaseApp.getInstance().options.projectId }.getOrNull()
    }

    fun citywideAlertStatus(
        context: Context,
        senderReady: Boolean,
        senderVerified: Boolean,
        senderProjectId: String
    ): CitywideAlertStatus {
        val appContext = context.applicationContext
        if (!configuredAtBuild()) {
            return CitywideAlertStatus.NOT_CONFIGURED
        }
        // Below this point the sender is both ready and verified, which is why the later evaluate
        // calls pass true for both.
        if (!senderVerified || !senderReady) {
            return CitywideAlertStatusPolicy.evaluate(
                configured = true,
                senderReady = senderReady,
                senderVerified = senderVerified,
                notificationsEnabled = false,
                appAlertsEnabled = false,
                topicsSubscribed = false,
                topicFailurePending = false
            )
        }
        val notificationsEnabled = MyDasmaNotifications.notificationsEnabled(appContext)
        val appAlertsEnabled = MyDasmaNotifications.canPost(appContext)
        val projectIdsMatch = FirebaseProjectIdentityPolicy.matches(localProjectId(), senderProjectId)
        if (!notificationsEnabled || !appAlertsEnabled) {
            return CitywideAlertStatusPolicy.evaluate(
                configured = true,
                senderReady = true,
                senderVerified = true,
                notificationsEnabled = notificationsEnabled,
                appAlertsEnabled = appAlertsEnabled,
                topicsSubscribed = false,
                topicFailurePending = false,
                projectIdsMatch = projectIdsMatch
            )
        }
        // A failed store read or a missing token both end as an empty string, so no stored topic
        // state can match it.
        val currentToken = runCatching { SecureSessionStore(appContext).readFcmToken() }
            .getOrNull()
            ?.let(::tokenFingerprint)
            .orEmpty()
        val states = if (currentToken.isEmpty()) {
            emptyList()
        } else {
            publicTopics.map { topic -> readTopicState(appContext, topic) }
        }
        // With an empty token the list is empty, so 0 != 2 makes this false and failurePending is
        // false too.
        val allConfirmed = states.size == publicTopics.size &&
            states.all { state ->
                state.tokenFingerprint == currentToken &&
                    state.confirmedSubscription == true
            }
        val failurePending = states.any { it.failureCount > 0 }
        return CitywideAlertStatusPolicy.evaluate(
            configured = configuredAtBuild(),
            senderReady = senderReady,
            senderVerified = senderVerified,
            notificationsEnabled = notificationsEnabled,
            appAlertsEnabled = appAlertsEnabled,
            topicsSubscribed = allConfirmed,
            topicFailurePending = failurePending,
            projectIdsMatch = projectIdsMatch
        )
    }

    fun syncPublicCitywideTopics(context: Context) {
        syncPublicCitywideTopics(context, tokenRotated = false)
    }

    internal fun syncPublicCitywideTopics(context: Context, tokenRotated: Boolean) {
        if (!configuredAtBuild()) return
        val appContext = context.applicationContext
        // Only the wanted value is updated here; a run already in flight finishes with its old
        // value and then reruns through finishTopicChange.
        synchronized(topicLock) {
            wantedTopicSubscription = MyDasmaNotifications.canPost(appContext)
            if (tokenRotated && topicOperationInFlight) rerunForRotatedToken = true
        }
        executeTopicChange(appContext)
    }

    private fun executeTopicChange(context: Context) {
        val subscribe = synchronized(topicLock) {
            // This return leaves executeTopicChange itself, because synchronized is inline, so a
            // second caller never starts a parallel run.
            if (topicOperationInFlight) return
            topicOperationInFlight = true
            // The wanted value captured here travels through the whole run and is compared again
            // in finishTopicChange.
            wantedTopicSubscription == true
        }
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { tokenTask ->
                    val token = PushRegistrationReadiness.validatedFreshToken(
                        tokenTask.isSuccessful,
                        if (tokenTask.isSuccessful) tokenTask.result else null
                    )
                    if (token == null) {
                        Log.w(TAG, "FCM token unavailable; citywide topics will be checked on the next app start or resume.")
                        // The in-flight flag must still be cleared, or every later sync would
                        // return early.
                        finishTopicChange(context, subscribe)
                        return@addOnCompleteListener
                    }
                    rememberToken(context, token)
                    // Index 0 starts the sequential walk over publicTopics.
                    applyTopicChange(context, subscribe, tokenFingerprint(token), 0)
                }
        } catch (_: Exception) {
            // Covers a synchronous throw from getInstance or token, so the flag never stays set.
            finishTopicChange(context, subscribe)
        }
    }

    private fun applyTopicChange(
        context: Context,
        subscribe: Boolean,
        fingerprint: String,
        index: Int
    ) {
        // Ends the chain after the last topic, for example at index 2 with two topics.
        if (index >= publicTopics.size) {
            finishTopicChange(context, subscribe)
            return
        }
        val topic = publicTopics[index]
        val before = readTopicState(context, topic)
        val decision = PublicCitywideTopicSyncPolicy.decide(
            stored = before,
            tokenFingerprint = fingerprint,
            subscribe = subscribe,
            nowMillis = System.currentTimeMillis()
        )
        // The decided state is stored before any request, so the attempt is on disk even if no
        // callback ever arrives.
        if (decision.state != before) saveTopicState(context, topic, decision.state)
        if (!decision.shouldRequest) {
            // No request is needed, for example when backoff is pending or the topic is already
            // confirmed, so the walk moves straight on.
            applyTopicChange(context, subscribe, fingerprint, index + 1)
            return
        }
        try {
            val task = if (subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            }
            task.addOnCompleteListener { completed ->
                recordTopicResult(
                    context,
                    topic,
                    decision.state,
                    subscribe,
                    completed.isSuccessful
                )
                // The next topic starts only from this callback, so at most one topic request is
                // outstanding.
                applyTopicChange(context, subscribe, fingerprint, index + 1)
            }
        } catch (_: Exception) {
            recordTopicResult(context, topic, decision.state, subscribe, false)
            applyTopicChange(context, subscribe, fingerprint, index + 1)
        }
    }

    private fun recordTopicResult(
        context: Context,
        topic: String,
        attemptedState: PublicTopicSubscriptionState,
        subscribe: Boolean,
        success: Boolean
    ) {
        // The result is built from the attempted state, not re-read from preferences, so it
        // extends the state this run wrote.
        saveTopicState(
            context = context,
            topic = topic,
            state = PublicCitywideTopicSyncPolicy.afterResult(
                state = attemptedState,
                subscribe = subscribe,
                success = success,
                nowMillis = System.currentTimeMillis()
            )
        )
        if (!success) {
            Log.w(TAG, "Citywide topic change failed for $topic; retry after backoff on next app start or resume.")
        }
    }

    /**
     * Produces 64 lowercase hex characters from the 32 digest bytes; masking with 0xff turns byte
     * -1 into 255, formatted as "ff" rather than a negative number.
     */
    private fun tokenFingerprint(token: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun readTopicState(
        context: Context,
        topic: String
    ): PublicTopicSubscriptionState {
        // Any failure reading preferences gives a default state instead of throwing into the
        // status or sync path.
        return runCatching {
            val prefs = context.getSharedPreferences(TOPIC_PREFS_NAME, Context.MODE_PRIVATE)
            PublicTopicSubscriptionState(
                tokenFingerprint = prefs.getString("$topic.token", "") ?: "",
                confirmedSubscription = decodeTopicState(
                    prefs.getString("$topic.confirmed", null)
                ),
                requestedSubscription = decodeTopicState(
                    prefs.getString("$topic.requested", null)
                ),
                failureCount = prefs.getInt("$topic.failures", 0).coerceIn(0, 16),
                retryAfterMillis = prefs.getLong("$topic.retry_after", 0L).coerceAtLeast(0L)
            )
        }.getOrDefault(PublicTopicSubscriptionState())
    }

    private fun saveTopicState(
        context: Context,
        topic: String,
        state: PublicTopicSubscriptionState
    ) {
        // commit writes synchronously, so the revision bump below is seen only after the new
        // values are readable.
        context.getSharedPreferences(TOPIC_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("$topic.token", state.tokenFingerprint)
            .putString("$topic.confirmed", encodeTopicState(state.confirmedSubscription))
            .putString("$topic.requested", encodeTopicState(state.requestedSubscription))
            .putInt("$topic.failures", state.failureCount)
            .putLong("$topic.retry_after", state.retryAfterMillis)
            .commit()
        mutableDeliveryRevision.value += 1
    }

    private fun encodeTopicState(value: Boolean?): String {
        return when (value) {
            true -> "subscribed"
            false -> "unsubscribed"
            null -> "unknown"
        }
    }

    /**
     * A missing key and the stored "unknown" both decode to null, so a null written by
     * encodeTopicState reads back as null.
     */
    private fun decodeTopicState(value: String?): Boolean? {
        return when (value) {
            "subscribed" -> true
            "unsubscribed" -> false
            else -> null
        }
    }

    private fun finishTopicChange(context: Context, completedState: Boolean) {
        // Run again if the wanted state changed meanwhile or the token rotated mid-operation.
        val shouldRun = synchronized(topicLock) {
            topicOperationInFlight = false
            // Example: a run that subscribed while canPost has since turned false gives true !=
            // false, so an unsubscribe run follows.
            val drifted = wantedTopicSubscription != completedState || rerunForRotatedToken
            rerunForRotatedToken = false
            drifted
        }
        if (shouldRun) executeTopicChange(context)
    }

    fun rememberToken(context: Context, token: String) {
        val cleaned = token.trim()
        // Trimming comes first, so surrounding spaces are accepted but inner whitespace is not; a
        // 19-character token is ignored without an error.
        if (cleaned.length !in 20..1024 || cleaned.any { it.isWhitespace() }) return
        SecureSessionStore(context).saveFcmToken(cleaned)
    }

    suspend fun currentToken(context: Context): String? {
        if (!configuredAtBuild()) return null
        return try {
            // Bridges the callback-based token task into a suspend call that returns the validated
            // token or null.
            suspendCancellableCoroutine { continuation ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val token = PushRegistrationReadiness.validatedFreshToken(
                        task.isSuccessful,
                        if (task.isSuccessful) task.result else null
                    )
                    if (token != null) {
                        rememberToken(context, token)
                        // The isActive check keeps a late callback from resuming a coroutine that
                        // was already cancelled.
                        if (continuation.isActive) continuation.resume(token)
                    } else if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels, while any other
            // exception becomes a null token.
            throw cancelled
        } catch (_: Exception) {
            null
        }
    }

    fun configuredAtBuild(): Boolean = true
}
