/*
 * Holds the values for one appointment hold request; replaceHoldReference defaults to empty when
 * not given.
 */
package com.telberel.mydasma

data class ServiceAppointmentHoldRequestV2(
    val barangay: String,
    val serviceCode: String,
    val catalogVersion: String,
    val serviceDate: String,
    val sessionCode: String,
    val availabilityToken: String,
    val clientActionId: String,
    val replaceHoldReference: String = ""
)
