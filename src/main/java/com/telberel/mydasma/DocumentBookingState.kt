/*
 * Holds a document's booking flags and stage string; every field defaults to false, empty or a
 * null waitlist.
 */
package com.telberel.mydasma

data class DocumentBookingState(
        val appointmentRequired: Boolean = false,
        val appointmentStage: String = "",
        val eligibleToBook: Boolean = false,
        val canBook: Boolean = false,
        val hasActiveAppointment: Boolean = false,
        val waitlist: DocumentWaitlistState? = null,
)
