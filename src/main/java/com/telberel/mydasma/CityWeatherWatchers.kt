/*
 * Starts the expiry watcher and the refresher as sibling coroutines that share the same state, and
 * returns without waiting for them.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CityWeatherWatchers(
    private val api: ApiClient,
    private val loading: MutableState<Boolean>,
    private val clock: MutableState<Instant>,
    private val weather: MutableState<CityWeather?>,
    private val issue: MutableState<String?>,
) {
    suspend fun run(scope: CoroutineScope) {
        // Each loop checks its own launched coroutine's scope, so cancelling the parent scope
        // stops both.
        scope.launch { CityWeatherExpiryWatcher(clock, weather, issue).run(this) }
        scope.launch { CityWeatherRefresher(api, loading, clock, weather, issue).run(this) }
    }
}
