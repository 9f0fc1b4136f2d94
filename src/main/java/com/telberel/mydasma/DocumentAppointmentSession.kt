/*
 * Describes one bookable date-and-session slot, with seat counts, status and an availability
 * token.
 */
package com.telberel.mydasma

data class DocumentAppointmentSession(
        val date: String,
        val dateLabel: String,
        val sessionCode: String,
        val sessionLabel: String,
        val startsAt: String = "",
        val endsAt: String = "",
        val capacity: Int = 0,
        val remaining: Int = 0,
        val status: String = "available",
        val allowWaitlist: Boolean = false,
        val availabilityExpiresAtEpoch: Long = 0L,
        val availabilityToken: String = "",
) {
    /**
     * Date and session code joined by a pipe, such as "d1|AM".
     */
    val key: String
        get() = "$date|$sessionCode"

    fun isBookable(): Boolean {
        // Needs status "available" in any letter case, remaining above zero and a non-blank token.
        return status.equals("available", ignoreCase = true) &&
                remaining > 0 &&
                availabilityToken.isNotBlank()
    }
}
