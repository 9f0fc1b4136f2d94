/*
 * Passes the reschedule request and access token straight to the API client unchanged.
 */
package com.telberel.mydasma

internal suspend fun rescheduleAppointmentResult(api: ApiClient, accessToken: String, request: DocumentAppointmentRescheduleRequest): DocumentAppointmentActionResult =
            api.rescheduleDocumentAppointment(accessToken, request)
