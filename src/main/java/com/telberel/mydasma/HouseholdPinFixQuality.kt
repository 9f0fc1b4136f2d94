/*
 * Holds the coordinates, age and accuracy of one fix, used to validate it.
 */
package com.telberel.mydasma

data class HouseholdPinFixQuality(
    val latitude: Double,
    val longitude: Double,
    val ageMillis: Long?,
    val accuracyMeters: Float?
)
