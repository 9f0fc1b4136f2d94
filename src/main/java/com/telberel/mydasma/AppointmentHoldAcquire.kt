/*
 * Binds one hold request into a token-taking suspend function that asks the API to acquire that
 * appointment hold.
 */
package com.telberel.mydasma

internal class AppointmentHoldAcquire(
    private val api: ApiClient,
    private val request: ServiceAppointmentHoldRequestV2
) : suspend (String) -> ServiceAppointmentHoldV2 {
    override suspend fun invoke(token: String): ServiceAppointmentHoldV2 {
        return api.acquireServiceRequestAppointmentHold(token, request)
    }
}
