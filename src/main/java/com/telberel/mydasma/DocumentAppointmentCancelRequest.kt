/*
 * Groups four strings into one immutable value: action id, two references and reason.
 */
package com.telberel.mydasma

data class DocumentAppointmentCancelRequest(
    val clientActionId: String,
    val referenceNo: String,
    val appointmentReference: String,
    val reason: String
)
