/*
 * Holds two suspend functions, one loading appointment availability per service, barangay and
 * catalog version, one acquiring a hold.
 */
package com.telberel.mydasma

class ServiceRequestAppointmentGateway(
    val loadAvailability: suspend (serviceCode: String, barangay: String, catalogVersion: String) -> DocumentAppointmentAvailability,
    val acquireHold: suspend (ServiceAppointmentHoldRequestV2) -> ServiceAppointmentHoldV2
)
