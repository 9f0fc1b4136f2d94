/*
 * Immutable appointment booking request whose five fields are all required strings.
 */
package com.telberel.mydasma

data class DocumentAppointmentBookRequest(val clientActionId: String, val referenceNo: String, val date: String, val sessionCode: String, val availabilityToken: String)
