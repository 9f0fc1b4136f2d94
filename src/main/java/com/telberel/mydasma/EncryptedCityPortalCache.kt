/*
 * Keeps one city portal feed payload in encrypted shared preferences, together with its ETag and
 * the time it was saved. save writes all three, touch renews only the time so an unchanged feed
 * stays valid, and read returns them unless the stored time fails the age check, which wipes the
 * store.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedCityPortalCache(context: Context) {
    private val preferences by lazy {
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "mygentri_0402108000_city_portal_cache_v1",
            MasterKey.Builder(context.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun read(): CityPortalCachedPayload? {
        // A payload outside 2..1,000,000 characters gives null but is not cleared.
        val payload = preferences.getString("feed_payload", null)?.takeIf { it.length in 2..1_000_000 } ?: return null
        val savedAt = preferences.getLong("feed_saved_at_ms", 0L)
        val now = System.currentTimeMillis()
        // Entries saved too far in the future or older than 30 days are discarded.
        val expired = savedAt <= 0L || savedAt > now + 5 * 60_000L || now - savedAt > 30L * 24 * 60 * 60 * 1000L
        if (expired) {
            // This removes every key in this store, including the ETag.
            preferences.edit().clear().apply()
            return null
        }
        return CityPortalCachedPayload(
            payload = payload,
            etag = preferences.getString("feed_etag", "").orEmpty(),
            savedAtMillis = savedAt,
        )
    }

    fun save(payload: String, etag: String) {
        // A payload that is too short or too long is dropped, and the earlier entry stays in
        // place.
        if (payload.length !in 2..1_000_000) return
        preferences.edit()
            .putString("feed_payload", payload)
            .putString("feed_etag", etag.take(300))
            .putLong("feed_saved_at_ms", System.currentTimeMillis())
            .apply()
    }

    fun touch() {
        // The time is renewed only when a payload exists.
        if (preferences.contains("feed_payload")) {
            preferences.edit().putLong("feed_saved_at_ms", System.currentTimeMillis()).apply()
        }
    }
}
