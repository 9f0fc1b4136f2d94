/*
 * Captures one current device location fix for a home's pin and checks it before use.
 * captureFreshHouseholdPin checks location permissions, then asks each permitted, enabled provider
 * in turn for a current fix. It converts each fix with qualityForValidation and passes the result
 * to householdPinFixIssue. The first fix with no issue is returned; otherwise the result carries
 * the latest issue message, so every return holds either a location or text telling the user to
 * place the pin on the map.
 */
package com.telberel.mydasma

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Returns null when the fix is usable; otherwise returns a message for the first failed check,
 * tested in the order coordinates, age, accuracy.
 */
fun householdPinFixIssue(quality: HouseholdPinFixQuality): String? {
    val coordinatesAreValid = quality.latitude.isFinite() &&
        quality.latitude in -90.0..90.0 &&
        quality.longitude.isFinite() &&
        quality.longitude in -180.0..180.0
    if (!coordinatesAreValid) {
        return "Device location is invalid. Place the home's exact pin on the map instead."
    }
    // A null age means the fix time could not be measured and is rejected like a stale fix; for
    // example, 30,000 ms passes and 30,001 ms fails.
    if (quality.ageMillis == null || quality.ageMillis !in 0L..30_000L) {
        return "The device location is not recent. Try again outdoors, or place the home's exact pin on the map."
    }
    val accuracy = quality.accuracyMeters
    // Accuracy must lie in (0, 100] meters, so 100f passes and 100.5f fails; a fix without an
    // accuracy value is never accepted.
    if (accuracy == null || !accuracy.isFinite() || accuracy <= 0f || accuracy > 100f) {
        return "The device location is not accurate enough. Try again outdoors, or place the home's exact pin on the map."
    }
    return null
}

/**
 * Age is measured on the elapsed-realtime clock, the same base as the fix's timestamp, so
 * wall-clock changes do not affect it.
 */
private fun Location.qualityForValidation(): HouseholdPinFixQuality {
    val fixElapsedNanos = elapsedRealtimeNanos
    val nowElapsedNanos = SystemClock.elapsedRealtimeNanos()
    // A zero or future fix timestamp yields a null age, which householdPinFixIssue rejects.
    val ageMillis = fixElapsedNanos
        .takeIf { it > 0L && nowElapsedNanos >= it }
        ?.let { fixElapsedNanos -> TimeUnit.NANOSECONDS.toMillis(nowElapsedNanos - fixElapsedNanos) }
    return HouseholdPinFixQuality(
        latitude = latitude,
        longitude = longitude,
        ageMillis = ageMillis,
        accuracyMeters = if (hasAccuracy()) accuracy else null
    )
}

suspend fun Context.captureFreshHouseholdPin(): HouseholdPinCapture {
    val hasFineLocation = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val hasCoarseLocation = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    // Coarse permission alone is enough to try the network provider.
    if (!hasFineLocation && !hasCoarseLocation) {
        return HouseholdPinCapture(
            issue = "Allow device location, or place the home's exact pin on the map."
        )
    }

    val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: return HouseholdPinCapture(
            issue = "Device location is unavailable. Place the home's exact pin on the map."
        )
    // GPS is tried first, and only with fine permission; the network provider is always added as
    // the fallback.
    val candidateProviders = buildList {
        if (hasFineLocation) add(LocationManager.GPS_PROVIDER)
        add(LocationManager.NETWORK_PROVIDER)
    }
    // Replaced by each failed validation's message; a disabled provider or an empty fix leaves it
    // unchanged.
    var qualityIssue = "A current device location is unavailable. Try again outdoors, or place the home's exact pin on the map."

    // Try each provider in turn; the first fix that passes the quality checks wins.
    candidateProviders.forEach { provider ->
        val enabled = runCatching {
            // A provider whose check throws is treated as disabled.
            locationManager.isProviderEnabled(provider)
        }.getOrDefault(false)
        if (!enabled) return@forEach

        // Failures are dropped except cancellation, which is rethrown so the caller's cancellation
        // still propagates; a null fix skips to the next provider.
        val location = runCatching {
            // After 12 seconds the wait is cancelled and yields null, so the loop moves on to the
            // next provider.
            withTimeoutOrNull(12_000) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    val signal = CancellationSignal()
                    // Cancelling the coroutine, including by timeout, also cancels the platform
                    // request.
                    continuation.invokeOnCancellation { signal.cancel() }
                    // The callback can arrive after a timeout, so it resumes only while the
                    // continuation is still active.
                    LocationManagerCompat.getCurrentLocation(
                        locationManager,
                        provider,
                        signal,
                        ContextCompat.getMainExecutor(this@captureFreshHouseholdPin)
                    ) { location ->
                        if (continuation.isActive) continuation.resume(location)
                    }
                }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return@forEach

        val issue = householdPinFixIssue(location.qualityForValidation())
        if (issue == null) return HouseholdPinCapture(location = location)
        qualityIssue = issue
    }
    // Reached only when no provider produced an accepted fix.
    return HouseholdPinCapture(issue = qualityIssue)
}
