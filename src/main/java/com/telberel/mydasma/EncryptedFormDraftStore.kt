/*
 * Keeps form drafts as JSON strings in encrypted shared preferences. Each draft is stamped with
 * its save time, and on read it is dropped if it is expired or stamped too far ahead of the clock.
 * Checkpoint writes go through a generation tracker held in the companion, so every instance in
 * the process shares it. A write is attempted only with the caller's generation and while the
 * stored UI scope epoch still matches. clearAll and invalidateUiScope replace that epoch inside
 * the tracker's retireAll.
 */
package com.telberel.mydasma

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Encrypted store for form drafts. */
class EncryptedFormDraftStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The master key and the encrypted file are created on first use, not when the store is
     * constructed.
     */
    private val preferences by lazy {
        val key = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            "mydasma_form_drafts",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    init {
        // Leftover capture files are cleaned with false here and with true in clearAll. A failure
        // here does not stop construction.
        runCatching {
            CaptureLifecyclePolicy.clean(
                File(appContext.filesDir, "document-camera"),
                false,
            )
        }
    }

    fun read(key: String): Map<String, String> {
        val value = preferences.getString(key, null) ?: return emptyMap()
        // An oversized stored value reads as empty but stays in storage.
        if (value.length > 100_000) return emptyMap()
        return runCatching {
            val document = JSONObject(value)
            val savedAt = document.optLong(SAVED_AT_KEY, 0L)
            val now = System.currentTimeMillis()
            // A device clock far in the future must not make saved complaint text immortal.
            val ttl = if (key.startsWith("portal-text:")) CitizenPortalCheckpointPolicy.TTL_MS else DRAFT_TTL_MS
            // Example with the one-week TTL: a draft saved eight days ago, a missing stamp (read
            // as 0) or a stamp six minutes ahead of now is removed. One saved yesterday is kept.
            if (savedAt <= 0L || savedAt > now + 5 * 60 * 1000 || now - savedAt >= ttl) {
                preferences.edit().remove(key).apply()
                return emptyMap()
            }
            // The save-time field is left out of the result, and optString turns non-string values
            // into text.
            buildMap {
                document.keys().forEach { name ->
                    if (name != SAVED_AT_KEY) put(name, document.optString(name))
                }
            }
        }.getOrDefault(emptyMap())
    }

    fun save(key: String, values: Map<String, String>) {
        // A caller value under the save-time name is overwritten. If the encoded draft is too
        // large, nothing is written and the old draft stays.
        val encoded = JSONObject(values).put(SAVED_AT_KEY, System.currentTimeMillis()).toString()
        if (encoded.length > 100_000) return
        preferences.edit().putString(key, encoded).apply()
    }

    /** Begin a recovery checkpoint for this key. */
    internal fun checkpointGeneration(key: String): Long = checkpointGenerations.generation(key)

    /** Persist only the generation and lifetime of the value the caller actually observed. */
    internal fun saveCheckpointIfCurrent(
        key: String,
        values: Map<String, String>,
        generation: Long,
        epoch: String,
    ): Boolean = checkpointGenerations.writeIfCurrent(
        key = key,
        expected = generation,
        permitted = { uiScopeEpoch() == epoch },
    ) { saveBeforeSubmission(key, values) }

    /** This boundary write uses commit() so it is durable instead of best-effort. */
    fun saveBeforeSubmission(key: String, values: Map<String, String>): Boolean {
        val encoded = JSONObject(values).put(SAVED_AT_KEY, System.currentTimeMillis()).toString()
        if (encoded.length > 100_000) return false
        return preferences.edit().putString(key, encoded).commit()
    }

    /**
     * The removal runs as the action passed to retire.
     */
    fun clear(key: String) =
        checkpointGenerations.retire(key) { preferences.edit().remove(key).apply() }

    /** Declarations saved while this process is alive belong to this one Activity graph. */
    fun uiScopeEpoch(): String {
        // A blank stored epoch counts as missing.
        preferences.getString(UI_SCOPE_EPOCH, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        // The fresh epoch is returned even if the commit reports failure.
        preferences.edit().putString(UI_SCOPE_EPOCH, fresh).commit()
        return fresh
    }

    fun hasUnsentWork(): Boolean {
        // Calling read for each key also deletes any expired drafts as a side effect.
        val textDraft = preferences.all.keys.any { it != UI_SCOPE_EPOCH && read(it).isNotEmpty() }
        val capture = File(appContext.filesDir, "document-camera")
        // If the directory is missing, listFiles returns null, which counts as no image.
        val capturedImage = capture.listFiles()?.any {
            it.isFile && CaptureLifecyclePolicy.owns(it.name)
        } == true
        return textDraft || capturedImage
    }

    fun clearAll() {
        checkpointGenerations.retireAll {
            // The wipe and the new epoch go out in one commit, so the old epoch can never match
            // again.
            preferences.edit()
                .clear()
                .putString(UI_SCOPE_EPOCH, UUID.randomUUID().toString())
                .commit()
        }
        EvidenceDraftStore(appContext).clearAll()
        ResidentSubmissionRecoveryStore(appContext).clearAll()
        runCatching {
            CaptureLifecyclePolicy.clean(
                File(appContext.filesDir, "document-camera"),
                true,
            )
        }
    }

    fun invalidateUiScope() = checkpointGenerations.retireAll {
        // If the commit fails, check throws IllegalStateException.
        check(preferences.edit().putString(UI_SCOPE_EPOCH, UUID.randomUUID().toString()).commit())
    }

    private companion object {
        const val SAVED_AT_KEY = "__draft_saved_at_ms"
        // Drafts are kept for a week.
        const val DRAFT_TTL_MS = 7L * 24 * 60 * 60 * 1000
        const val UI_SCOPE_EPOCH = "__ui_scope_epoch"

        val checkpointGenerations = CitizenDraftCheckpointGenerations()
    }
}
