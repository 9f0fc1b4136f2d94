/*
 * Fetches the forecast repeatedly, with loading set during each attempt and a fixed delay between
 * attempts. A fetched forecast is kept only if it is still usable on arrival. On failure, any
 * still-usable old forecast stays and an error message is shown.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class CityWeatherRefresher(
    private val api: ApiClient,
    private val loading: MutableState<Boolean>,
    private val clock: MutableState<Instant>,
    private val weather: MutableState<CityWeather?>,
    private val issue: MutableState<String?>,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            loading.value = true
            try {
                val fetched = api.fetchCityWeather()
                clock.value = Instant.now()
                // A forecast already past its usable time is stored as null, which selects the
                // expired message below.
                weather.value = fetched.takeIf { it.isUsableAt(clock.value) }
                issue.value = if (weather.value == null) "The forecast expired before it arrived. Please refresh." else null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                clock.value = Instant.now()
                weather.value = weather.value?.takeIf { it.isUsableAt(clock.value) }
                issue.value = "Weather could not be refreshed. Check your connection and try again."
            } finally {
                loading.value = false
            }
            // Refresh every five minutes
            delay(CITY_WEATHER_REFRESH_MILLIS)
        }
    }
}
