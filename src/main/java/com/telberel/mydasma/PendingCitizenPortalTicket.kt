/*
 * Holds a citizen portal handoff with its expiry in milliseconds and a destination that defaults
 * to "profile".
 */
package com.telberel.mydasma

internal data class PendingCitizenPortalTicket(
    val handoff: CitizenPortalHandoff,
    val identity: Any?,
    val expiresAtMillis: Long,
    val destination: String = "profile"
)
