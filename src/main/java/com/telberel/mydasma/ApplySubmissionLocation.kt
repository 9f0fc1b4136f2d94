package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/**
 * Copies one location result into the screen's holders and ends the lookup. A result the device
 * marked as mocked is kept, flagged, for the server to judge.
 */
internal fun applySubmissionLocation(
    permission: MutableState<String>,
    status: MutableState<String>,
    latitude: MutableState<String?>,
    longitude: MutableState<String?>,
    accuracyMeters: MutableState<String?>,
    source: MutableState<String>,
    capturedAt: MutableState<String?>,
    mockReported: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    location: ResidentSubmissionLocation
) {
    permission.value = location.permission
    status.value = location.status
    latitude.value = location.latitude.ifBlank { null }
    longitude.value = location.longitude.ifBlank { null }
    accuracyMeters.value = location.accuracyMeters.ifBlank { null }
    source.value = location.source
    capturedAt.value = location.capturedAt.ifBlank { null }
    mockReported.value = location.mockReported == true
    loading.value = false
    notice.value = null
}

/** Back to "never requested": the submission then carries no device location. */
internal fun clearSubmissionLocation(
    permission: MutableState<String>,
    status: MutableState<String>,
    latitude: MutableState<String?>,
    longitude: MutableState<String?>,
    accuracyMeters: MutableState<String?>,
    source: MutableState<String>,
    capturedAt: MutableState<String?>,
    mockReported: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>
) = applySubmissionLocation(
    permission, status, latitude, longitude, accuracyMeters, source, capturedAt, mockReported, loading, notice,
    ResidentSubmissionLocation()
)
