/*
 * Holds the same ten Compose state holders as the location-apply action and, when invoked with no
 * arguments, forwards them all to clearSubmissionLocation, giving a zero-argument callback bound
 * to that state.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal class ClearSubmissionLocationAction(
    private val permission: MutableState<String>,
    private val status: MutableState<String>,
    private val latitude: MutableState<String?>,
    private val longitude: MutableState<String?>,
    private val accuracyMeters: MutableState<String?>,
    private val source: MutableState<String>,
    private val capturedAt: MutableState<String?>,
    private val mockReported: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val notice: MutableState<String?>
) : () -> Unit {
    /**
     * Holders are passed by reference, so anything clearSubmissionLocation writes through them
     * reaches every other reader of the same state.
     */
    override fun invoke() {
        clearSubmissionLocation(
            permission = permission,
            status = status,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            source = source,
            capturedAt = capturedAt,
            mockReported = mockReported,
            loading = loading,
            notice = notice
        )
    }
}
