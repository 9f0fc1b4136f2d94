/*
 * Immutable current-weather snapshot; temperature is always present, while feels-like, humidity,
 * wind speed and rain may be null.
 */
package com.telberel.mydasma

import java.time.Instant

data class CityWeatherCurrent(
    val temperature: Double,
    val feelsLike: Double?,
    val humidity: Double?,
    val windSpeed: Double?,
    val rain: Double?,
    val rainIntervalSeconds: Int,
    val condition: String,
    val icon: String,
    val isDay: Boolean,
    val modelValidAt: Instant
)
