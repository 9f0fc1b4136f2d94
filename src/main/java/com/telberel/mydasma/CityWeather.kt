package com.telberel.mydasma

import java.time.Instant

internal data class CityWeather(
    val current: CityWeatherCurrent,
    val forecast: List<CityWeatherDay>,
    val outlook: CityWeatherOutlook?,
    val checkedAt: Instant,
    val staleAfter: Instant,
    val expiresAt: Instant,
    val serverDelayed: Boolean,
) {
    /**
     * Allows up to 300 seconds of clock skew before checkedAt; expiresAt itself is already
     * unusable.
     */
    fun isUsableAt(now: Instant): Boolean =
        now.isBefore(expiresAt) && !now.isBefore(checkedAt.minusSeconds(300))

    fun isDelayedAt(now: Instant): Boolean = serverDelayed || !now.isBefore(staleAfter)

    fun daysAt(now: Instant): List<CityWeatherDay> {
        if (!isUsableAt(now)) return emptyList()
        val today = now.atZone(CITY_WEATHER_ZONE).toLocalDate()
        // Days before today in the city zone are dropped.
        return forecast.filter { !it.date.isBefore(today) }
    }

    fun todayAt(now: Instant): CityWeatherDay? {
        val today = now.atZone(CITY_WEATHER_ZONE).toLocalDate()
        return daysAt(now).firstOrNull { it.date == today }
    }
}
