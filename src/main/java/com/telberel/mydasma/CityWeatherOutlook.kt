/*
 * Holds three nullable weather figures: peak rain chance, rain total, thunderstorm flag.
 */
package com.telberel.mydasma

data class CityWeatherOutlook(
    val peakRainChance: Double?,
    val rainTotal: Double?,
    val thunderstormPossible: Boolean?
)
