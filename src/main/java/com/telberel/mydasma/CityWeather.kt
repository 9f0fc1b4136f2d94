/*
 * Fetches the city weather JSON over HTTPS and validates it strictly into a CityWeather snapshot.
 * The endpoint is derived from the configured API URL, and the request goes through a client that
 * follows no redirects and uses no cache. fetchCityWeather bridges the OkHttp callback into a
 * coroutine, caps the body size, and passes the text to parseCityWeather. The parser checks
 * location identity, units, timestamps, date windows and ranges, and turns every failure into an
 * ApiFailure with a user-facing message. The resulting snapshot then decides when it is usable or
 * delayed by comparing its instants with the caller's clock.
 */
package com.telberel.mydasma

import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal data class CityWeather(
    val current: CityWeatherCurrent,
    val forecast: List<CityWeatherDay>,
    val outlook: CityWeatherOutlook?,
    val checkedAt: Instant,
    val staleAfter: Instant,
    val expiresAt: Instant,
    val serverDelayed: Boolean,
) {
    fun isUsableAt(now: Instant): Boolean =
        now.isBefore(expiresAt) && !now.isBefore(checkedAt.minusSeconds(300))

    /**
     * A snapshot counts as delayed once staleAfter is reached, or at any time if the server
     * flagged it as stale.
     */
    fun isDelayedAt(now: Instant): Boolean = serverDelayed || !now.isBefore(staleAfter)

    fun daysAt(now: Instant): List<CityWeatherDay> {
        if (!isUsableAt(now)) return emptyList()
        val today = now.atZone(CITY_WEATHER_ZONE).toLocalDate()
        // Past days are dropped by comparing each date with the local calendar date in
        // CITY_WEATHER_ZONE.
        return forecast.filter { !it.date.isBefore(today) }
    }

    fun todayAt(now: Instant): CityWeatherDay? {
        val today = now.atZone(CITY_WEATHER_ZONE).toLocalDate()
        return daysAt(now).firstOrNull { it.date == today }
    }
}

/**
 * 128 shl 10 is 131,072 bytes (128 KiB), a limit applied both to the declared length and to the
 * bytes actually buffered.
 */
const val CITY_WEATHER_MAX_BYTES = 128L shl 10
const val CITY_WEATHER_REFRESH_MILLIS = 5 * 60_000L

private const val LOCATION_ID = "general-trias-cavite-ph"
val CITY_WEATHER_ZONE: ZoneId = ZoneId.of("Asia/Manila")

// Hex SHA-256 of the expected location descriptor; the server must echo the same value.
private val LOCATION_FINGERPRINT = MessageDigest.getInstance("SHA-256")
    .digest("general-trias-cavite-ph|14.322366|120.900799|Asia/Manila|celsius|kmh|mm|v2".toByteArray())
    .joinToString("") { "%02x".format(it) }

fun cityWeatherEndpoint(baseUrl: String): HttpUrl {
    val url = baseUrl.toHttpUrlOrNull()
        ?: throw ApiFailure("The weather address is not configured correctly.")
    // HttpUrl lowercases the scheme. A trailing slash leaves an empty last segment, which is
    // rejected here.
    if (url.scheme != "https" || url.username.isNotEmpty() || url.password.isNotEmpty()
        || url.pathSegments.lastOrNull().isNullOrBlank()
    ) throw ApiFailure("The weather address must be a secure official API address.")
    return url.newBuilder()
        .removePathSegment(url.pathSegments.lastIndex)
        .addPathSegment("city_weather.php")
        .query(null).fragment(null)
        .build()
}

fun cityWeatherRequest(baseUrl: String): Request =
    Request.Builder().url(cityWeatherEndpoint(baseUrl)).get()
        .header("Accept", "application/json").header("Cache-Control", "no-cache").build()

fun cityWeatherPageUrl(baseUrl: String): String {
    val url = cityWeatherEndpoint(baseUrl)
    return url.newBuilder().setPathSegment(url.pathSegments.lastIndex, "city_weather_page.php")
        .build().toString()
}

fun cityWeatherHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).cache(null).build()

internal suspend fun fetchCityWeather(baseUrl: String, client: OkHttpClient): CityWeather =
    suspendCancellableCoroutine { continuation ->
        val httpCall = client.newCall(cityWeatherRequest(baseUrl))
        // Cancelling the coroutine cancels the HTTP call, and the isActive checks below keep a
        // late callback from resuming it again.
        continuation.invokeOnCancellation { httpCall.cancel() }
        httpCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isActive) return
                // The IOException is replaced by a generic connection message.
                continuation.resumeWithException(
                    ApiFailure("Weather could not be refreshed. Check your connection and try again.")
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use {
                        if (response.code != 200) throw ApiFailure("The local forecast is temporarily unavailable.")
                        val body = response.body
                            ?: throw ApiFailure("The weather response is empty.")
                        val type = body.contentType()
                        // An unknown length is reported as -1, which passes this check and is
                        // caught by the buffered-size check below.
                        if (type?.subtype != "json" || body.contentLength() > CITY_WEATHER_MAX_BYTES) {
                            throw ApiFailure("The weather response could not be verified.")
                        }
                        body.source().run {
                            // Buffer one byte past the limit to detect oversized bodies.
                            request(CITY_WEATHER_MAX_BYTES + 1)
                            if (buffer.size > CITY_WEATHER_MAX_BYTES) {
                                throw ApiFailure("The weather response is too large.")
                            }
                            // The time passed to the parser is taken when the body arrives, and
                            // the parser compares the server's timestamps against it.
                            parseCityWeather(buffer.readUtf8(), Instant.now())
                        }
                    }
                }
                if (continuation.isActive) result.fold(
                    onSuccess = { continuation.resume(it) },
                    onFailure = { failure ->
                        continuation.resumeWithException(
                            failure as? ApiFailure
                                ?: ApiFailure("The weather response could not be verified.")
                        )
                    }
                )
            }
        })
    }

internal fun parseCityWeather(raw: String, now: Instant): CityWeather = try {
    require(raw.toByteArray().size <= CITY_WEATHER_MAX_BYTES)
    val root = JSONObject(raw)
    // opt returns the raw JSON value, so these equality checks need the exact type as well: a
    // Boolean true and an integer 2.
    require(root.opt("ok") == true)
    require(root.opt("payload_version") == 2)
    val location = root.getJSONObject("location")
    require(location.opt("id") == LOCATION_ID)
    require(location.opt("timezone") == "Asia/Manila")
    // The reported coordinates must match the fixed ones to within one millionth of a degree.
    require(abs(location.requiredNumber("latitude", -90.0, 90.0) - 14.322366) < 0.000001)
    require(abs(location.requiredNumber("longitude", -180.0, 180.0) - 120.900799) < 0.000001)
    require(root.opt("location_fingerprint") == LOCATION_FINGERPRINT)
    val grid = root.getJSONObject("provider_grid")
    val gridLatitude = grid.requiredNumber("latitude", -90.0, 90.0)
    val gridLongitude = grid.requiredNumber("longitude", -180.0, 180.0)
    require(grid.opt("timezone") == "Asia/Manila")
    // The range 28,800 to 28,800 forces an offset of exactly eight hours.
    require(grid.requiredNumber("utc_offset_seconds", 28_800.0, 28_800.0) == 28_800.0)
    // The forecast grid point must lie within 35 km of the fixed location.
    require(weatherGridDistance(gridLatitude, gridLongitude) <= 35.0)
    val units = root.getJSONObject("units")
    require(units.opt("temperature") == "°C" && units.opt("wind_speed") == "km/h"
        && units.opt("precipitation") == "mm" && units.opt("probability") == "%")
    val updated = utcWeatherTime(root.strictString("updated_at"))
    val expires = utcWeatherTime(root.strictString("expires_at"))
    val staleAfter = utcWeatherTime(root.strictString("stale_after"))
    // updated_at may be at most five minutes ahead of now, and expires_at must still be in the
    // future.
    require(!updated.isAfter(now.plusSeconds(300)) && expires.isAfter(now))
    require(expires <= updated.plusSeconds(12 * 60 * 60))
    require(staleAfter <= updated.plusSeconds(10 * 60))
    val today = now.atZone(CITY_WEATHER_ZONE).toLocalDate()
    // For example, at 00:03 local time yesterday's date passes, but at 00:06 it fails.
    val philippineDate = LocalDate.parse(root.strictString("philippine_date"))
    // Yesterday's date is accepted only during the first five minutes after local midnight.
    require(philippineDate == today || (
        philippineDate == today.minusDays(1)
            && now.atZone(CITY_WEATHER_ZONE).toLocalTime().toSecondOfDay() < 5 * 60
    ))
    val currentObject = root.getJSONObject("current")
    // model_valid_at takes priority over observed_at. Both are offset-free local times read in
    // CITY_WEATHER_ZONE.
    val observed = localWeatherTime(
        currentObject.optionalString("model_valid_at") ?: currentObject.strictString("observed_at")
    )
    // The observation may be at most 30 minutes ahead of now. Expiry must fall within 12 hours of
    // it, and staleness within 3 hours.
    require(!observed.isAfter(now.plusSeconds(30 * 60)) && expires <= observed.plusSeconds(12 * 60 * 60))
    require(staleAfter <= observed.plusSeconds(3 * 60 * 60))
    val intervalSeconds = currentObject.requiredNumber("interval_seconds", 1.0, 86_400.0)
    // The interval must be a whole number of seconds, so that toInt below loses nothing.
    require(intervalSeconds % 1.0 == 0.0)
    val current = CityWeatherCurrent(
        currentObject.requiredNumber("temperature_c", -90.0, 65.0),
        currentObject.optionalNumber("apparent_temperature_c", -100.0, 75.0),
        currentObject.optionalNumber("humidity_percent", 0.0, 100.0),
        currentObject.optionalNumber("wind_speed_kmh", 0.0, 500.0),
        currentObject.optionalNumber("precipitation_mm", 0.0, 1_000.0),
        intervalSeconds.toInt(), currentObject.weatherCondition(), currentObject.weatherIcon(),
        currentObject.opt("is_day") != false, observed
    )
    val forecastArray = root.getJSONArray("forecast")
    require(forecastArray.length() in 1..7)
    val forecast = List(forecastArray.length()) { index ->
        val day = forecastArray.getJSONObject(index)
        val max = day.requiredNumber("temperature_max_c", -90.0, 65.0)
        val min = day.requiredNumber("temperature_min_c", -90.0, 65.0)
        require(min <= max)
        CityWeatherDay(
            LocalDate.parse(day.strictString("date")), max, min, day.weatherCondition(),
            day.weatherIcon(), day.optionalNumber("precipitation_probability_percent", 0.0, 100.0)
        )
    }
    // Dates must strictly increase, which rules out duplicate days as well as disorder.
    forecast.zipWithNext().forEach { (first, second) -> require(first.date.isBefore(second.date)) }
    require(forecast.any { !it.date.isBefore(today) })
    // Together with the size limit, every day must fall between some day before today and six days
    // ahead.
    require(forecast.all { !it.date.isAfter(today.plusDays(6)) })
    val nextHours = root.optJSONObject("next_24_hours")?.let { outlookObject ->
        require(outlookObject.requiredNumber("hours_count", 24.0, 24.0) == 24.0)
        val from = localWeatherTime(outlookObject.strictString("from"))
        val to = localWeatherTime(outlookObject.strictString("to"))
        // from and to are the first and last of 24 hourly slots, so they lie 23 hours apart.
        require(Duration.between(from, to).seconds == 23 * 3_600L)
        // The window starts at the next whole hour after the observation, so an observation at
        // 14:20 requires from to be 15:00 and to to be 14:00 the next day.
        require(from == observed.truncatedTo(ChronoUnit.HOURS).plusSeconds(3_600))
        val coverage = outlookObject.getJSONObject("metric_hours_available")
        val peakProbability = outlookObject.optionalNumber("peak_precipitation_probability_percent", 0.0, 100.0)
        val precipitationSum = outlookObject.optionalNumber("precipitation_sum_mm", 0.0, 24_000.0)
        val thunderstorm = outlookObject.opt("thunderstorm_possible")
            .takeIf { it != null && it != JSONObject.NULL } as Boolean?
        if (peakProbability != null) require(coverage.coverageFor("probability") == 24)
        if (precipitationSum != null) require(coverage.coverageFor("rain") == 24)
        if (thunderstorm == false) require(coverage.coverageFor("code") == 24)
        CityWeatherOutlook(peakProbability, precipitationSum, thunderstorm)
    }
    CityWeather(
        current, forecast, nextHours, updated, staleAfter, expires,
        root.opt("is_stale") == true
    )
} catch (failure: ApiFailure) {
    // ApiFailure is rethrown unchanged. Any other exception, such as a JSON, parse or require
    // error, becomes the generic message below.
    throw failure
} catch (e: Exception) {
    throw ApiFailure("The General Trias forecast could not be verified. Please refresh shortly.")
}

private fun JSONObject.coverageFor(key: String): Int {
    val value = requiredNumber(key, 0.0, 24.0)
    // Coverage must be a whole hour count between 0 and 24.
    require(value % 1.0 == 0.0)
    return value.toInt()
}

// Haversine distance in kilometres from the configured location.
private fun weatherGridDistance(latitude: Double, longitude: Double): Double {
    val latitudeDelta = Math.toRadians(latitude - 14.322366)
    val longitudeDelta = Math.toRadians(longitude - 120.900799)
    val first = kotlin.math.sin(latitudeDelta / 2)
    val product = kotlin.math.cos(Math.toRadians(latitude)) *
        kotlin.math.cos(Math.toRadians(14.322366))
    val second = kotlin.math.sin(longitudeDelta / 2)
    // 12,742 km is twice the mean Earth radius, so the arcsine of the root gives the distance in
    // kilometres. Clamping to 0..1 keeps rounding errors away from asin.
    return 12_742.0 * kotlin.math.asin(
        kotlin.math.sqrt((first * first + product * (second * second)).coerceIn(0.0, 1.0))
    )
}

private fun utcWeatherTime(value: String): Instant {
    val time = OffsetDateTime.parse(value)
    // Only timestamps with a zero offset pass, so "...+08:00" is rejected even though it names a
    // valid instant.
    require(time.offset == ZoneOffset.UTC)
    return time.toInstant()
}

private fun localWeatherTime(value: String): Instant =
    LocalDateTime.parse(value).atZone(CITY_WEATHER_ZONE).toInstant()

private fun JSONObject.strictString(key: String): String =
    (opt(key) as? String)?.takeIf { it.isNotBlank() && it.length <= 120 }
        ?: throw IllegalArgumentException(key)

private fun JSONObject.optionalString(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() && it.length <= 120 }

private fun JSONObject.requiredNumber(key: String, minimum: Double, maximum: Double): Double =
    optionalNumber(key, minimum, maximum) ?: throw IllegalArgumentException(key)

private fun JSONObject.optionalNumber(key: String, minimum: Double, maximum: Double): Double? {
    val value = opt(key) ?: return null
    if (value == JSONObject.NULL) return null
    // A missing key or JSON null gives null, but a present non-number throws instead of being
    // ignored.
    val number = (value as? Number)?.toDouble() ?: throw IllegalArgumentException(key)
    // NaN and infinity fail here, as does any value outside the inclusive range.
    require(number.isFinite() && number in minimum..maximum)
    return number
}

private fun JSONObject.weatherCondition(): String =
    optionalString("condition") ?: "Forecast condition unavailable"

private fun JSONObject.weatherIcon(): String =
    optionalString("icon")?.takeIf {
        // Any icon outside this set falls back to "cloudy".
        it in setOf(
            "clear", "mostly-clear", "partly-cloudy", "cloudy", "fog", "drizzle", "rain",
            "showers", "heavy-rain", "snow", "thunderstorm"
        )
    } ?: "cloudy"

fun weatherRainPeriod(seconds: Int): String = when {
    // The largest whole unit is chosen, so 3,600 gives "prior 1 h", 900 gives "prior 15 min", 45
    // gives "prior 45 sec", and 0 gives "prior 0 h".
    seconds % 3_600 == 0 -> "prior ${seconds / 3_600} h"
    seconds % 60 == 0 -> "prior ${seconds / 60} min"
    else -> "prior $seconds sec"
}
