/*
 * Caches dashboard payload strings in encrypted shared preferences, in separate authenticated and
 * public slots, each with a save time. The caller picks the slot with a flag, and
 * clearAuthenticated empties only the authenticated slot.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedDashboardCache(context: Context) {
    private val preferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            "mydasma_dashboard_cache",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Both the payload key and its "_saved_at" key derive from this name, which keeps them paired.
     */
    private fun key(authenticated: Boolean) =
        if (authenticated) "authenticated_dashboard" else "public_dashboard"

    fun read(authenticated: Boolean): String? = preferences.getString(key(authenticated), null)

    /**
     * Returns 0 when that slot has never been saved.
     */
    fun savedAtMillis(authenticated: Boolean): Long = preferences.getLong("${key(authenticated)}_saved_at", 0L)

    fun save(authenticated: Boolean, payload: String) {
        // Payloads over 750,000 characters are dropped, so any older entry and its time remain.
        if (payload.length > 750_000) return
        preferences.edit()
            .putString(key(authenticated), payload)
            .putLong("${key(authenticated)}_saved_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * The public slot is left untouched.
     */
    fun clearAuthenticated() {
        preferences.edit()
            .remove(key(true))
            .remove("${key(true)}_saved_at")
            .apply()
    }
}
