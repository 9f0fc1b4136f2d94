/*
 * Binds a fixed barangay, service code and catalog version into a token-taking suspend function
 * that fetches appointment availability.
 */
package com.telberel.mydasma

internal class AppointmentAvailabilityLookup(
    private val api: ApiClient,
    private val barangay: String,
    private val serviceCode: String,
    private val catalogVersion: String
) : suspend (String) -> DocumentAppointmentAvailability {
    override suspend fun invoke(token: String): DocumentAppointmentAvailability {
        return api.serviceRequestAppointmentAvailability(token, barangay, serviceCode, catalogVersion)
    }
}
