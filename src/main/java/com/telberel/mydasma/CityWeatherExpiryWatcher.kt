/*
 * Once a second, advances the shared clock and, when the stored weather is no longer usable at
 * that instant, clears it and sets an expiry message.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class CityWeatherExpiryWatcher(
    private val clock: MutableState<Instant>,
    private val weather: MutableState<CityWeather?>,
    private val issue: MutableState<String?>,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            clock.value = Instant.now()
            val currentWeather = weather.value
            // Null weather is skipped, so the message is set once per expiry rather than on every
            // tick.
            if (currentWeather != null && !currentWeather.isUsableAt(clock.value)) {
                weather.value = null
                issue.value = "This forecast has expired. Refresh to check the latest model guidance."
            }
            delay(1_000)
        }
    }
}
