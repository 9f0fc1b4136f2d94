/*
 * Holds the outcome of a location capture: a location or an issue message.
 */
package com.telberel.mydasma

import android.location.Location

data class HouseholdPinCapture(
    val location: Location? = null,
    val issue: String = ""
)
