package com.telberel.mydasma

/**
 * Both members are suspend lambdas, so they can only be invoked from a coroutine.
 */
class ServiceRequestAppointmentGateway(
    val loadAvailability: suspend (serviceCode: String, eventLocationId: String, requestedAddress: String) -> DocumentAppointmentAvailability,
    val acquireHold: suspend (ServiceAppointmentHoldRequestV2) -> ServiceAppointmentHoldV2
)
