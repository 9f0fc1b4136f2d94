/*
 * Names the appointment stages and their wire strings.
 */
package com.telberel.mydasma

enum class DocumentAppointmentStage(val wireValue: String) {
    APPLICATION("application"),
    AFTER_VALIDATION("after_validation"),
    PICKUP("pickup"),
    NONE("none");

    companion object {
        fun fromWire(value: String): DocumentAppointmentStage {
            // Input is trimmed and lowercased, so " Pickup " gives PICKUP, and anything unmatched
            // gives NONE.
            return entries.firstOrNull { it.wireValue == value.trim().lowercase() } ?: NONE
        }
    }
}
