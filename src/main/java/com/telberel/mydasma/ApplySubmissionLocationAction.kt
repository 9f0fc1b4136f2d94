/*
 * Wraps ten Compose state holders in a function object that takes a ResidentSubmissionLocation and
 * hands it, with those same holders, to applySubmissionLocation, so it can be passed wherever a
 * plain location callback is expected.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal class ApplySubmissionLocationAction(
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
) : (ResidentSubmissionLocation) -> Unit {
    /**
     * The holders themselves are passed, not their values, so applySubmissionLocation works on the
     * live state rather than on copies taken when this object was built.
     */
    override fun invoke(location: ResidentSubmissionLocation) {
        applySubmissionLocation(
            permission = permission,
            status = status,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            source = source,
            capturedAt = capturedAt,
            mockReported = mockReported,
            loading = loading,
            notice = notice,
            location = location
        )
    }
}
