/*
 * Immutable value of six strings: ids, target date, session code and availability token.
 */
package com.telberel.mydasma

data class DocumentAppointmentRescheduleRequest(
    val clientActionId: String,
    val referenceNo: String,
    val appointmentReference: String,
    val date: String,
    val sessionCode: String,
    val availabilityToken: String
)
