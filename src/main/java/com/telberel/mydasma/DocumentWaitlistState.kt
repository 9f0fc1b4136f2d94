/*
 * Waitlist entry state for a document, including queue position and offer expiry.
 */
package com.telberel.mydasma

data class DocumentWaitlistState(
    val id: Long = 0,
    val status: String = "",
    val date: String = "",
    val sessionCode: String = "",
    val position: Int? = null,
    val offerExpiresAt: String = "",
    val rowVersion: Int = 0,
)
