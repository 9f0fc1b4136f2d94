/*
 * Tracks seen announcements as a string set in private shared preferences, keyed by each
 * announcement's title, message, barangay, category and priority joined with "|".
 */
package com.telberel.mydasma

import android.content.Context
import android.content.SharedPreferences

internal class NotificationReadStore(context: Context) {
    private val preferences = context.getSharedPreferences("mydasma_notification_reads", Context.MODE_PRIVATE)

    fun unreadCount(items: List<Announcement>): Int {
        val read = preferences.getStringSet(KEY_READ, emptySet()).orEmpty()
        return items.count { it.notificationKey() !in read }
    }

    /**
     * Overwrites the stored set instead of adding to it, so any announcement not in this list
     * counts as unread again; only the first 160 keys are kept.
     */
    fun markRead(items: List<Announcement>) {
        val read = items
            .map { it.notificationKey() }
            .take(MAX_STORED_KEYS)
            .toSet()
        preferences.edit().putStringSet(KEY_READ, read).apply()
    }

    private fun Announcement.notificationKey(): String {
        return listOf(title, message, barangay, category, priority).joinToString(separator = "|")
    }

    private companion object {
        const val KEY_READ = "announcement_keys"
        const val MAX_STORED_KEYS = 160
    }
}
