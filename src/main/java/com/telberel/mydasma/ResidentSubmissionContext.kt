package com.telberel.mydasma

/**
 * Location fields default to not_requested and empty strings; locationMockReported defaults to
 * null, so an unset value stays distinct from false.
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
