/*
 * Immutable availability snapshot for a barangay and service; barangay, serviceCode, generatedAt
 * and sessions must be supplied, the rest have defaults.
 */
package com.telberel.mydasma

data class DocumentAppointmentAvailability(
    val barangay: String,
    val serviceCode: String,
    val generatedAt: String,
    val catalogVersion: String = "",
    val serverTimeEpoch: Long = 0,
    val slotHoldMinutes: Int = 0,
    val timezone: String = "Asia/Manila",
    val bookingNotice: String = "",
    val sessions: List<DocumentAppointmentSession>,
    val activeHold: ServiceAppointmentHoldV2? = null
)
