package com.telberel.mydasma

/**
 * The request is fixed at construction, so each instance books only that one request.
 */
internal class BookAppointmentAction(
    private val api: ApiClient,
    private val request: DocumentAppointmentBookRequest
) {
    // Called with the fresh access token supplied by withFreshAccess.
    suspend operator fun invoke(token: String): DocumentAppointmentActionResult {
        return api.bookDocumentAppointment(token, request)
    }
}
