/*
 * Immutable outcome of an appointment action; every field except message has a default.
 */
package com.telberel.mydasma

data class DocumentAppointmentActionResult(val message: String, val nextAction: String = "", val duplicateReplay: Boolean = false, val appointment: DocumentAppointmentPass? = null)
