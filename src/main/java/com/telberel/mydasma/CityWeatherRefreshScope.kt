/*
 * Drops stale weather, then runs the expiry and refresh loops inside a child scope, so run
 * suspends until both loops end or one fails.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.coroutineScope

internal class CityWeatherRefreshScope(
    private val api: ApiClient,
    private val loading: MutableState<Boolean>,
    private val clock: MutableState<Instant>,
    private val weather: MutableState<CityWeather?>,
    private val issue: MutableState<String?>
) {
    suspend fun run() {
        clock.value = Instant.now()
        // Keeps the current weather only if it is still usable at the fresh clock value; otherwise
        // it becomes null.
        weather.value = weather.value?.takeIf { it.isUsableAt(clock.value) }

        coroutineScope {
            CityWeatherWatchers(api, loading, clock, weather, issue).run(this)
        }
    }
}
