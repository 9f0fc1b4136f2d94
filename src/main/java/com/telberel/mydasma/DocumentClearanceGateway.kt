/*
 * Bundles the suspend operations the document-clearance flow can call on a backend, one function
 * value per action. They cover loading a barangay's catalog and slot availability, submission and
 * receipts, appointment changes, queue state, request updates and CSM feedback.
 */
package com.telberel.mydasma

/**
 * Has no state or logic of its own: callers pass every implementation through the constructor and
 * must invoke each one from a coroutine.
 */
internal class DocumentClearanceGateway(
    val loadCatalog: suspend (String) -> DocumentServiceCatalog,
    val loadAvailability: suspend (
        barangay: String,
        serviceCode: String,
        requestReference: String
    ) -> DocumentAppointmentAvailability,
    val submit: suspend (DocumentServiceApplication) -> DocumentSubmissionResult,
    val receipt: suspend (clientSubmissionId: String, closeIfMissing: Boolean?) -> DocumentSubmissionReceipt,
    val reschedule: suspend (DocumentAppointmentRescheduleRequest) -> DocumentAppointmentActionResult,
    val cancel: suspend (DocumentAppointmentCancelRequest) -> DocumentAppointmentActionResult,
    val book: suspend (DocumentAppointmentBookRequest) -> DocumentAppointmentActionResult,
    val manageWaitlist: suspend (DocumentWaitlistRequest) -> DocumentAppointmentActionResult,
    val queueState: suspend (reference: String) -> DocumentQueueState,
    val submitCsm: suspend (reference: String, overallRating: Int, comment: String) -> String,
    val updateRequest: suspend (DocumentRequestUpdate) -> String,
)
