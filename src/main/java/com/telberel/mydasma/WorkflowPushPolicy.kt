/*
 * Checks push keys and maps destination strings onto a fixed set of screens.
 */
package com.telberel.mydasma

import java.util.Locale

internal object WorkflowPushPolicy {
    /**
     * The whole key must match, with a listed prefix, a colon and a positive id, so "hotline:12"
     * passes but "hotline:012" fails.
     */
    fun acceptsKey(key: String): Boolean =
        key.matches(Regex("(?:announcement|hotline|service_event|complaint_event|appointment_event|resident_event|resident_link_event|recovery_event|registration_event|resident_account_exception):[1-9][0-9]*"))

    fun destination(value: String): String {
        // The root locale keeps lowercasing independent of the device, so " News " gives "news"
        // and unknown values give "home".
        val sanitized = value.trim().lowercase(Locale.ROOT)
        return if (sanitized in setOf(
                "home", "news", "emergency", "requests", "appointments",
                "notifications", "resident_setup", "profile",
            )) sanitized else "home"
    }
}
