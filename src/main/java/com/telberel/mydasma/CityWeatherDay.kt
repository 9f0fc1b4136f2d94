/*
 * One forecast day's values; only the peak rain chance may be null.
 */
package com.telberel.mydasma

import java.time.LocalDate

data class CityWeatherDay(
    val date: LocalDate,
    val high: Double,
    val low: Double,
    val condition: String,
    val icon: String,
    val peakRainChance: Double?,
)
