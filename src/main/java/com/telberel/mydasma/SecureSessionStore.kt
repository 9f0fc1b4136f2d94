/*
 * Keeps the signed-in API session, device id, account snapshot, push readiness marker and
 * re-authentication retention markers in one encrypted preferences file. All instances share that
 * file and a lock through the companion. Most reads and writes run under that lock, so the token
 * pair, the random session identity and the bound account id change together in one commit.
 * Callers capture sessionIdentity() and later pass it back to bindAuthenticatedAccountId,
 * withSessionIdentity or the push methods. These refuse to act once a sign-in, lock or clear has
 * replaced or removed that identity. Signing in, locking and clearing also clean up the evidence
 * cache and form drafts.
 */
package com.telberel.mydasma

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal class SecureSessionStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The encrypted preferences are built once per process and cached in the companion, so later
     * instances reuse the same object.
     */
    private val preferences: SharedPreferences = synchronized(sessionLock) {
        sharedPreferences ?: EncryptedSharedPreferences.create(
            appContext,
            "mydasma_secure_session",
            MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).also { sharedPreferences = it }
    }

    fun deviceId(): String = synchronized(sessionLock) {
        // A random UUID is made on first call and committed synchronously; a failed commit throws
        // rather than returning an id that would differ next launch.
        preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("device_id", it).commit()) {
                "The device identity could not be saved securely."
            }
        }
    }

    fun readSession(): ApiSession? = synchronized(sessionLock) {
        val accessToken = preferences.getString("access_token", null)
        val refreshToken = preferences.getString("refresh_token", null)
        // Both tokens must be non-blank; a pair with either missing or blank reads as no session,
        // which the other methods treat as signed out.
        if (!accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()) {
            ApiSession(accessToken, refreshToken)
        } else null
    }

    fun observeSessionEnd(onEnd: () -> Unit): () -> Unit {
        // onEnd runs only when a token or identity key changes and the session no longer reads as
        // valid, as after clearSession or lockForReauthentication.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("access_token", "refresh_token", "session_identity") && readSession() == null) onEnd()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Callers must invoke the returned function to stop receiving callbacks.
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun saveSession(session: ApiSession, accountId: Long): Boolean = synchronized(sessionLock) {
        val evidenceCleanup = CitizenEvidenceCache.clear(appContext)
        // Sign-in throws before any session state is written if any earlier evidence file or grant
        // could not be removed.
        check(evidenceCleanup.failedDeletes == 0 && evidenceCleanup.failedRevocations == 0) {
            "Earlier temporary evidence could not be removed securely. Close its viewer and try signing in again."
        }

        // Drafts kept from a lock survive only when RetainedWorkPolicy accepts the stored owner
        // and lock time for this account; missing markers read as 0.
        if (!RetainedWorkPolicy.canRestore(
                preferences.getLong(RETAINED_OWNER, 0),
                preferences.getLong(RETAINED_AT, 0),
                accountId,
                System.currentTimeMillis()
            )
        ) {
            EncryptedFormDraftStore(appContext).clearAll()
        }
        // The fresh session identity invalidates every identity captured before this sign-in, and
        // the snapshot, push marker, retention markers and pending rotation id go in the same
        // commit.
        val editor = preferences.edit()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .putString("session_identity", UUID.randomUUID().toString())
            .remove("account_snapshot")
            .remove("push_ready_session_identity")
            .remove(RETAINED_OWNER)
            .remove(RETAINED_AT)
            .remove("rotation_operation_id")
            .remove("rotation_refresh_hash")
        // A non-positive id leaves the session unbound, so bindAuthenticatedAccountId can bind it
        // later.
        if (accountId > 0) {
            editor.putLong("session_account_id", accountId)
        } else {
            editor.remove("session_account_id")
        }
        // A false commit throws, so a returned value is always true.
        editor.commit().also { check(it) { "The signed-in session could not be saved securely." } }
    }

    fun sessionAccountId(): Long? = synchronized(sessionLock) {
        // The stored id counts only while a valid token pair exists; a stored 0 or negative value
        // reads as null.
        if (readSession() == null) null
        else preferences.getLong("session_account_id", 0).takeIf { it > 0 }
    }

    fun ownsAccountSession(accountId: Long, expectedIdentity: String?): Boolean =
        synchronized(sessionLock) {
            // Both identity and bound account must match; a null identity or non-positive account
            // id always fails.
            accountId > 0 && expectedIdentity != null &&
                sessionIdentity() == expectedIdentity && sessionAccountId() == accountId
        }

    fun bindAuthenticatedAccountId(accountId: Long, expectedSessionIdentity: String?): Boolean =
        synchronized(sessionLock) {
            if (accountId <= 0 || expectedSessionIdentity == null ||
                sessionIdentity() != expectedSessionIdentity
            ) return false
            // An existing binding is never replaced: binding 42 over a stored 42 returns true,
            // over 17 returns false with no write.
            val current = preferences.getLong("session_account_id", 0)
            if (current > 0) return current == accountId
            return preferences.edit().putLong("session_account_id", accountId).commit()
        }

    fun sessionIdentity(): String? = synchronized(sessionLock) {
        // A session saved without an identity gets one lazily, written with apply rather than
        // commit, so the disk write is asynchronous.
        if (readSession() == null) null else preferences.getString("session_identity", null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("session_identity", it).apply()
            }
    }

    fun rotateSession(expected: ApiSession, refreshed: ApiSession): Boolean =
        synchronized(sessionLock) {
            // The refreshed pair is stored only if the stored pair still equals expected, so a
            // concurrent sign-in or rotation makes this return false; clearing the rotation keys
            // ends that recovery attempt.
            if (readSession() != expected) false
            else preferences.edit()
                .putString("access_token", refreshed.accessToken)
                .putString("refresh_token", refreshed.refreshToken)
                .remove("rotation_operation_id")
                .remove("rotation_refresh_hash")
                .commit()
        }

    fun refreshOperationId(expected: ApiSession): String = synchronized(sessionLock) {
        check(readSession() == expected) { "The account changed before session recovery." }
        // The refresh token is reduced to a lowercase hex SHA-256 digest, so only the digest is
        // stored beside the operation id.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(expected.refreshToken.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Repeated calls for the same refresh token return the stored operation id; a new token's
        // hash mismatches, so a new UUID is committed or the call throws.
        preferences.getString("rotation_operation_id", null)?.takeIf {
            preferences.getString("rotation_refresh_hash", null) == hash
        } ?: UUID.randomUUID().toString().also {
            check(
                preferences.edit()
                    .putString("rotation_operation_id", it)
                    .putString("rotation_refresh_hash", hash)
                    .commit()
            ) { "The session recovery identity could not be saved securely." }
        }
    }

    fun lockForReauthentication(purgeLocalWork: Boolean): Boolean =
        synchronized(sessionLock) {
            val accountId = sessionAccountId() ?: 0L
            // Local work is kept for the bound account only when no purge was requested.
            val retainWork = !purgeLocalWork && accountId > 0L
            val editor = preferences.edit()
                .remove("access_token")
                .remove("refresh_token")
                .remove("session_account_id")
                .remove("account_snapshot")
                .remove("push_ready_session_identity")
                .remove("session_identity")
                .remove("rotation_operation_id")
                .remove("rotation_refresh_hash")
            // These markers are what canRestore later checks in saveSession and
            // pruneExpiredRetainedWork; without retention, old markers are removed.
            if (retainWork) editor.putLong(RETAINED_OWNER, accountId)
                .putLong(RETAINED_AT, System.currentTimeMillis())
            else editor.remove(RETAINED_OWNER).remove(RETAINED_AT)
            // Tokens are removed before any cleanup; a failed commit throws and no cache or draft
            // cleanup runs.
            check(editor.commit()) { "The account could not be locked securely." }
            CitizenEvidenceCache.clear(appContext)
            if (retainWork) {
                // Retained drafts stay stored, but their UI scope is invalidated and capture
                // cleanup runs on filesDir; otherwise all drafts are deleted.
                EncryptedFormDraftStore(appContext).invalidateUiScope()
                CaptureLifecyclePolicy.cleanAfterAuthenticationLock(appContext.filesDir)
            } else {
                EncryptedFormDraftStore(appContext).clearAll()
            }
            retainWork
        }

    fun pruneExpiredRetainedWork(now: Long = System.currentTimeMillis()) =
        synchronized(sessionLock) {
            // Evidence pruning runs on every call, whatever the retention markers hold.
            CitizenEvidenceCache.prune(appContext, now)
            val owner = preferences.getLong(RETAINED_OWNER, 0L)
            val locked = preferences.getLong(RETAINED_AT, 0L)
            // A zero owner means nothing is retained and is skipped; otherwise the owner is passed
            // as both stored and requesting account, and on rejection drafts and markers are
            // removed.
            if (owner > 0L &&
                !RetainedWorkPolicy.canRestore(owner, locked, owner, now)
            ) {
                EncryptedFormDraftStore(appContext).clearAll()
                preferences.edit().remove(RETAINED_OWNER).remove(RETAINED_AT).commit()
            }
        }

    fun withSessionIdentity(identity: String?, action: () -> Unit): Boolean =
        synchronized(sessionLock) {
            // action runs while holding sessionLock, so other calls on this store cannot replace
            // or clear the session until it returns.
            if (identity == null || sessionIdentity() != identity) return false
            action()
            true
        }

    fun readAccountSnapshot(): CitizenAccount? = synchronized(sessionLock) {
        readSession() ?: return null
        val raw = preferences.getString("account_snapshot", null) ?: return null
        val expectedId = preferences.getLong("session_account_id", 0L)
        return runCatching {
            val json = JSONObject(raw)
            CitizenAccount(
                fullName = json.optString("full_name"),
                email = json.optString("email"),
                pendingEmail = json.optString("pending_email"),
                contactNo = json.optString("contact_no"),
                barangay = json.optString("barangay_name"),
                profilePhotoUrl = json.optString("profile_photo_url"),
                emailVerified = json.optBoolean("email_verified"),
                id = json.optLong("id")
            )
        }.getOrNull()?.takeIf {
            // Unparsable JSON, a blank email or an id differing from the bound account discards
            // the snapshot; an unbound session accepts any id.
            it.email.isNotBlank() && (expectedId <= 0L || it.id == expectedId)
        }
    }

    fun saveAccountSnapshot(account: CitizenAccount) {
        synchronized(sessionLock) {
            if (account.email.isBlank() || readSession() == null) return
            val expectedId = preferences.getLong("session_account_id", 0L)
            // Saving is skipped silently for a blank email, no session, or an id other than the
            // bound account.
            if (expectedId > 0L && account.id != expectedId) return
            val snapshot = JSONObject()
                .put("id", account.id)
                .put("full_name", account.fullName)
                .put("email", account.email)
                .put("pending_email", account.pendingEmail)
                .put("contact_no", account.contactNo)
                .put("barangay_name", account.barangay)
                .put("profile_photo_url", account.profilePhotoUrl)
                .put("email_verified", account.emailVerified)
                .toString()
            preferences.edit().putString("account_snapshot", snapshot).apply()
        }
    }

    fun clearSession(): Boolean = synchronized(sessionLock) {
        // Unlike lockForReauthentication, this also drops the retention markers, leaves drafts
        // untouched and returns the commit result instead of throwing; the device id and FCM token
        // are kept.
        preferences.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("session_account_id")
            .remove("account_snapshot")
            .remove("push_ready_session_identity")
            .remove("session_identity")
            .remove("rotation_operation_id")
            .remove("rotation_refresh_hash")
            .remove(RETAINED_OWNER)
            .remove(RETAINED_AT)
            .commit().also { CitizenEvidenceCache.clear(appContext) }
    }

    fun setPushDeliveryReady(
        expectedSessionIdentity: String?,
        expectedFcmToken: String?,
        ready: Boolean
    ): Boolean = synchronized(sessionLock) {
        // The update applies only if the session identity and FCM token seen when registration
        // started are both still current.
        if (!PushRegistrationReadiness.resultStillOwnsSessionAndToken(
                expectedSessionIdentity,
                sessionIdentity(),
                expectedFcmToken,
                preferences.getString("fcm_registration_token", null)
            )
        ) return false
        preferences.edit().apply {
            if (ready) {
                putString("push_ready_session_identity", expectedSessionIdentity)
                // The timestamp lets pushDeliveryReadyForCurrentSession expire the marker through
                // PushRegistrationReadiness.fresh.
                putLong("push_ready_registered_at", System.currentTimeMillis())
            } else {
                remove("push_ready_session_identity")
                remove("push_ready_registered_at")
            }
        }.apply()
        true
    }

    fun clearPushDeliveryReadyAfterTokenFailure(expectedSessionIdentity: String?): Boolean =
        synchronized(sessionLock) {
            if (!PushRegistrationReadiness.tokenFailureStillOwnsSession(
                    expectedSessionIdentity,
                    sessionIdentity()
                )
            ) return false
            // Removing only the identity marker is enough, since readiness needs it to match
            // before the timestamp matters.
            preferences.edit().remove("push_ready_session_identity").apply()
            true
        }

    fun pushDeliveryReadyForCurrentSession(): Boolean = synchronized(sessionLock) {
        val currentSession = sessionIdentity() ?: return false
        // sessionIdentity may create a new identity here, which an older marker can never match.
        preferences.getString("push_ready_session_identity", null) == currentSession &&
            PushRegistrationReadiness.fresh(
                preferences.getLong("push_ready_registered_at", 0L),
                System.currentTimeMillis()
            )
    }

    /**
     * This read runs without the lock.
     */
    fun readFcmToken(): String? = preferences.getString("fcm_registration_token", null)
    fun saveFcmToken(token: String) = synchronized(sessionLock) {
        // The comparison and write share the lock, so setPushDeliveryReady checks against either
        // the old or the new token, never a mix.
        val changed = preferences.getString("fcm_registration_token", null) != token
        preferences.edit().apply {
            putString("fcm_registration_token", token)
            // A changed token drops the push readiness marker.
            if (changed) remove("push_ready_session_identity")
        }.apply()
    }

    private companion object {
        /**
         * Guards the cached preferences and every synchronized method across all instances.
         */
        val sessionLock = Any()
        var sharedPreferences: SharedPreferences? = null
        const val RETAINED_OWNER = "reauth_work_owner"
        const val RETAINED_AT = "reauth_work_locked_at"
    }
}
