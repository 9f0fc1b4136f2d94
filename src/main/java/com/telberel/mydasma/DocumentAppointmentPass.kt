/*
 * Holds one appointment's schedule, office, queue, offer and permission fields as a single
 * immutable value.
 */
package com.telberel.mydasma

/**
 * Only the first five fields are required; an omitted status becomes "Confirmed", other text
 * fields become empty strings and flags become false.
 */
data class DocumentAppointmentPass(
    val reference: String,
    val date: String,
    val dateLabel: String,
    val sessionCode: String,
    val sessionLabel: String,
    val startsAt: String = "",
    val endsAt: String = "",
    val officeName: String = "",
    val officeAddress: String = "",
    val status: String = "Confirmed",
    val queueNumber: String = "",
    val counterCode: String = "",
    val isWaitlistOffer: Boolean = false,
    val offerExpiresAt: String = "",
    val qrPayload: String = "",
    val canReschedule: Boolean = false,
    val canCancel: Boolean = false
)
