/*
 * Draws a weather card for one city with Jetpack Compose, fed by a refresh loop that runs only
 * while the screen is resumed. The loop keeps the fetched forecast in remembered state, waits
 * until it expires (as clamped by weatherDelay), then fetches again through ApiClient, and retries
 * a minute after a failure. The loop and the layout share five state values: the forecast, a clock
 * instant, a loading flag, an error message and a generation counter. Composition recomputes which
 * forecast is usable from the clock, so every clock update can change what is drawn. The lower
 * half fills metric tiles, a 24-hour outlook and two-column daily cards through the private
 * helpers, which show a dash for missing numbers.
 */
package com.telberel.mydasma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun CityWeatherDashboard(url: String?) {
    // Remembered so that recompositions reuse one client instead of building a new one each time.
    val client = remember { ApiClient("https://portal.example/api.php") }
    val lifecycle = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // The caller's url wins; otherwise a page url is derived, and any exception from that is
    // turned into null, which hides the page button at the bottom.
    val pageUrl = remember(url) { url ?: runCatching { cityWeatherPageUrl("https://portal.example/api.php") }.getOrNull() }

    // These states outlive lifecycle pauses because they are remembered in composition. Only the
    // refresh loop writes them, apart from the generation counter, which the refresh button bumps.
    val weather = remember { mutableStateOf<CityWeather?>(null) }
    val clock = remember { mutableStateOf(Instant.now()) }
    val loading = remember { mutableStateOf(false) }
    val issue = remember { mutableStateOf<String?>(null) }
    val generation = remember { mutableStateOf(0) }

    // Bumping the generation restarts the refresh loop.
    LaunchedEffect(lifecycle, generation.value) {
        // The block runs only while the owner is RESUMED. Leaving that state cancels it, and
        // resuming starts it again from the top, where it checks the cache before fetching.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                val now = Instant.now()
                // Publishing the clock on every pass lets composition re-judge whether the held
                // forecast is still usable or delayed.
                clock.value = now
                val cached = weather.value
                // A still-usable forecast skips the fetch: the loop sleeps until expiry or the
                // refresh cap and then checks again.
                if (cached?.isUsableAt(now) == true) {
                    // For example, a forecast expiring in 30 seconds gives a 30,000 ms wait, and
                    // one already past expiry gives a negative span that is clamped up to 1,000
                    // ms.
                    delay(weatherDelay(cached, now))
                    continue
                }
                // Set before the fetch so the progress bar shows and the refresh button is
                // disabled while the request runs.
                loading.value = true
                // runCatching also traps coroutine cancellation, which the failure branch below
                // rethrows so that lifecycle pauses and restarts still stop the loop.
                runCatching { client.fetchCityWeather() }
                    .onSuccess { fresh ->
                        if (fresh != null) weather.value = fresh
                        issue.value = null
                        // Re-read after the fetch, because the request may take a while and both
                        // the next delay and the derived display values should use the later time.
                        clock.value = Instant.now()
                        loading.value = false
                        delay(weatherDelay(fresh, clock.value))
                    }
                    .onFailure {
                        // A pause cancels the fetch; that is no failure to show.
                        if (it is CancellationException) throw it
                        // The message stays until a later successful fetch clears it. A forecast
                        // that is still usable keeps showing beside it.
                        issue.value = "Weather model temporarily unavailable. Please try again."
                        clock.value = Instant.now()
                        loading.value = false
                        // A failed fetch is retried after one minute, not at the forecast's
                        // expiry.
                        delay(60_000)
                    }
            }
        }
    }

    // Values derived from the last published clock. active is null when there is no forecast or
    // isUsableAt rejects it, so stale data is not drawn.
    val activeAt = clock.value
    val active = weather.value?.takeIf { it.isUsableAt(activeAt) }
    val delayed = active?.isDelayedAt(activeAt) == true
    // Today's date is taken in CITY_WEATHER_ZONE, not the device zone, so the highlighted day card
    // follows the city's calendar.
    val today = activeAt.atZone(CITY_WEATHER_ZONE).toLocalDate()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = CitizenDesignTokens.cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.primaryContainer,
                                MaterialTheme.colorScheme.secondaryContainer,
                            )
                        )
                    )
                    .padding(14.dp),
            ) {
                Text(
                    "General Trias weather",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "Cavite, Philippines · Philippine time",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(10.dp))
                // Order matters: the loading text wins only when no usable forecast exists. With a
                // usable forecast and a fetch in progress, the label still reads as latest or
                // delayed.
                val status = when {
                    active == null && loading.value -> "Checking model forecast…"
                    active == null -> "Forecast unavailable"
                    delayed -> "Update delayed · model forecast"
                    else -> "Latest model forecast"
                }
                Surface(shape = RoundedCornerShape(9.dp), color = MaterialTheme.colorScheme.surface.copy(.8f)) {
                    Text(
                        status,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With no forecast, isDay defaults to true and the null icon key falls through
                    // to the cloud icon.
                    Icon(weatherIcon(active?.current?.icon, active?.current?.isDay ?: true), null, Modifier.size(52.dp), tint = MaterialTheme.colorScheme.primary)
                    Column(Modifier.weight(1f)) {
                        Text(
                            active?.current?.temperature?.let { "${it.roundToInt()}°C" } ?: "—",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontSize = 46.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            active?.current?.condition ?: "Refresh for the local forecast",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // A null result from todayAt prints a dash for both high and low through
                // temperature().
                val highLow = active?.todayAt(activeAt)
                Text(
                    "Today’s high / low  ${highLow?.high.temperature()} / ${highLow?.low.temperature()}",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Estimated from weather models · not a station observation",
                    modifier = Modifier.padding(top = 7.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The bar sits between the header and the details and is only present during a fetch.
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                issue.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                val current = active?.current
                // Four metrics chunked by two give two rows of two equal-width tiles. The rain
                // label falls back to "forecast period" when there is no current reading.
                listOf(
                    WeatherMetric("Feels like", current?.feelsLike.temperature(), Icons.Default.WbSunny),
                    WeatherMetric("Humidity", current?.humidity?.let { "${it.roundToInt()}%" } ?: "—", Icons.Default.WaterDrop),
                    WeatherMetric("Wind", current?.windSpeed?.let { "${it.roundToInt()} km/h" } ?: "—", Icons.Default.Air),
                    WeatherMetric("Rain · ${current?.let { weatherRainPeriod(it.rainIntervalSeconds) } ?: "forecast period"}", current?.rain?.let { "${it.decimal()} mm" } ?: "—", Icons.Default.WaterDrop),
                ).chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { metric -> WeatherMetricCard(metric, Modifier.weight(1f)) }
                    }
                }

                Surface(shape = CitizenDesignTokens.cardShape, color = MaterialTheme.colorScheme.secondaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        Text("Next 24 hours", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium)
                        // A delayed forecast passes null here, so the outlook is replaced by the
                        // refresh prompt instead of possibly outdated totals.
                        Text(weatherOutlookText(if (delayed) null else active?.outlook), modifier = Modifier.padding(top = 5.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                }

                Text("Daily forecast", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text("High / low in °C · peak hourly rain chance", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                val days = active?.daysAt(activeAt).orEmpty()
                // Also shown when there is no usable forecast, because active is null and days is
                // then empty.
                if (days.isEmpty()) {
                    Text("Daily estimates will appear when a valid General Trias forecast is available.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // For example, five days give rows of 2, 2 and 1. The spacer on the last row keeps
                // the lone card at half width instead of stretching it.
                days.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Only the card whose date equals today in the city zone gets the
                        // highlighted colors and the "Today" label.
                        row.forEach { day -> WeatherDayCard(day, day.date == today, Modifier.weight(1f)) }
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // Timestamps appear only with a usable forecast, and the expiry note only when
                // that forecast is delayed.
                active?.let {
                    Text("Forecast time  ${weatherTime(it.current.modelValidAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Text("Last checked  ${weatherTime(it.checkedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (delayed) {
                        Text(
                            "Valid until ${weatherTime(it.expiresAt)}. A refresh is needed for a newer outlook.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "Source: Open-Meteo weather models. Check PAGASA for official warnings and advisories.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { generation.value += 1 },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                ) {
                    Icon(Icons.Default.Refresh, null)
                    Spacer(Modifier.size(7.dp))
                    Text(if (loading.value) "Refreshing…" else "Refresh forecast")
                }
                pageUrl?.let {
                    OutlinedButton(onClick = { uriHandler.openUri(it) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Open state weather page")
                    }
                }
            }
        }
    }
}

/**
 * Draws one equal-share tile: icon, label, then the preformatted value string, which is shown as
 * given.
 */
@Composable
private fun WeatherMetricCard(metric: WeatherMetric, modifier: Modifier) {
    Surface(modifier = modifier, shape = CitizenDesignTokens.cardShape, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Icon(metric.icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Text(metric.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(metric.value, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Draws one day's card, with primary colors and a border when today is true. Missing temperatures
 * show a dash and a missing rain chance shows a fallback sentence.
 */
@Composable
private fun WeatherDayCard(day: CityWeatherDay, today: Boolean, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = CitizenDesignTokens.cardShape,
        color = if (today) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        border = if (today) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                if (today) "Today" else day.date.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                day.date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Icon(weatherIcon(day.icon), null, Modifier.padding(vertical = 4.dp).size(28.dp), tint = MaterialTheme.colorScheme.primary)
            Text("${day.high.temperature()} / ${day.low.temperature()}", fontWeight = FontWeight.Normal, style = MaterialTheme.typography.titleMedium)
            Text(day.condition, style = MaterialTheme.typography.bodySmall)
            Text(day.peakRainChance?.let { "${it.roundToInt()}% peak rain chance" } ?: "Rain chance unavailable", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Maps the forecast's icon keys to Material icons. isDay only changes the clear-sky icons, and
 * null or unknown keys fall back to the cloud icon.
 */
private fun weatherIcon(icon: String?, isDay: Boolean = true): ImageVector = when (icon) {
    "clear", "mostly-clear" -> if (isDay) Icons.Default.WbSunny else Icons.Default.NightsStay
    "thunderstorm" -> Icons.Default.Thunderstorm
    "rain", "heavy-rain", "drizzle", "showers" -> Icons.Default.WaterDrop
    else -> Icons.Default.Cloud
}

/**
 * Rounds to whole degrees with roundToInt, so 27.5 gives "28°", and null gives a dash.
 */
private fun Double?.temperature(): String = this?.let { "${it.roundToInt()}°" } ?: "—"
/**
 * The English locale keeps a dot as the decimal separator, so 3.14159 gives "3.1" on any device
 * locale.
 */
private fun Double.decimal(): String = String.format(Locale.ENGLISH, "%.1f", this)
/**
 * Formats the day, short month and 12-hour time in CITY_WEATHER_ZONE. The 'PHT' suffix is a fixed
 * literal and does not come from the zone.
 */
private fun weatherTime(time: Instant): String = DateTimeFormatter.ofPattern("d MMM, h:mm a 'PHT'", Locale.ENGLISH)
    .withZone(CITY_WEATHER_ZONE).format(time)

/**
 * Builds the outlook line from whichever fields are present. For example, a peak of 62.4, a rain
 * total of 3.0 and thunderstorms true give "62% peak hourly rain chance · 3.0 mm estimated rain ·
 * Thunderstorms possible in model guidance".
 */
private fun weatherOutlookText(outlook: CityWeatherOutlook?): String {
    if (outlook == null) return "Refresh for a complete outlook. Use PAGASA for official advisories."
    val parts = listOfNotNull(
        outlook.peakRainChance?.let { "${it.roundToInt()}% peak hourly rain chance" },
        outlook.rainTotal?.let { "${it.decimal()} mm estimated rain" },
        if (outlook.thunderstormPossible == true) "Thunderstorms possible in model guidance" else null,
    )
    // When all three parts drop out, because both numbers are null and thunderstorms are not true,
    // the incomplete-guidance text is returned instead of an empty string.
    return parts.joinToString(" · ").ifEmpty { "Hourly model guidance is incomplete. Check again shortly." }
}

/**
 * How long a held forecast may wait before the next check: until it expires, at most the
 * five-minute refresh period and at least a second, so an expiry is never missed by much.
 */
private fun weatherDelay(weather: CityWeather, now: Instant): Long =
    java.time.Duration.between(now, weather.expiresAt).toMillis().coerceIn(1_000L, CITY_WEATHER_REFRESH_MILLIS)
