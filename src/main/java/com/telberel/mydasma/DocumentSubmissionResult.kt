/*
 * Holds a submission's outcome: a reference, message and status, plus optional claim, payment,
 * replay and appointment details that default to empty.
 */
package com.telberel.mydasma

internal data class DocumentSubmissionResult(
    val reference: String,
    val message: String,
    val status: String,
    val intakeChannel: String = "MyGenTri APK",
    val nextAction: String = "",
    val claimCode: String = "",
    val paymentStatus: String = "",
    val duplicateReplay: Boolean = false,
    val appointment: DocumentAppointmentPass? = null
)
