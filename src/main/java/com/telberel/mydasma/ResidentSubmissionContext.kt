/*
 * Collects the device, app, clock and location facts sent with a resident submission.
 * residentSubmissionContext fills them from Build, BuildConfig, the current instant and the
 * default time zone, and copies each location field from a ResidentSubmissionLocation. The time
 * zone offset is taken in milliseconds for the current moment and divided by 60_000, so UTC+8
 * gives 28_800_000 / 60_000 = 480 minutes.
 */
package com.telberel.mydasma

/**
 * The defaults describe a location that was never requested: permission and status are
 * "not_requested", the coordinate, accuracy, source and time strings are empty, and
 * locationMockReported is null.
 */
data class ResidentSubmissionContext(
    val deviceId: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val osName: String = "Android",
    val osVersion: String,
    val appVersion: String,
    val appBuild: String,
    val clientCapturedAt: String,
    val timezoneOffsetMinutes: Int,
    val locationPermission: String = "not_requested",
    val locationStatus: String = "not_requested",
    val locationLatitude: String = "",
    val locationLongitude: String = "",
    val locationAccuracyMeters: String = "",
    val locationSource: String = "",
    val locationCapturedAt: String = "",
    val locationMockReported: Boolean? = null,
)

/**
 * The device and app facts the server keeps with a submission, taken when it is built, with the
 * location the resident allowed (or the never-requested defaults).
 */
internal fun residentSubmissionContext(deviceId: String, location: ResidentSubmissionLocation): ResidentSubmissionContext =
    ResidentSubmissionContext(
        deviceId = deviceId,
        deviceManufacturer = android.os.Build.MANUFACTURER.orEmpty(),
        deviceModel = android.os.Build.MODEL.orEmpty(),
        osVersion = android.os.Build.VERSION.RELEASE.orEmpty(),
        appVersion = BuildConfig.VERSION_NAME,
        appBuild = BuildConfig.VERSION_CODE.toString(),
        clientCapturedAt = java.time.Instant.now().toString(),
        timezoneOffsetMinutes = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000,
        locationPermission = location.permission,
        locationStatus = location.status,
        locationLatitude = location.latitude,
        locationLongitude = location.longitude,
        locationAccuracyMeters = location.accuracyMeters,
        locationSource = location.source,
        locationCapturedAt = location.capturedAt,
        locationMockReported = location.mockReported,
    )
