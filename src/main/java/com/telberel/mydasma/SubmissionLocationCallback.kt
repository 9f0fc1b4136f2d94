/*
 * Turns location capture into a callback. Each ResidentSubmissionLocation it receives goes to
 * applySubmissionLocation along with ten mutable Compose states: permission, status, latitude,
 * longitude, accuracy, source, capture time, mock flag, loading flag and notice. Because the
 * callback holds the state objects and not snapshots of their values, the routine can write new
 * values into them after the callback is created.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

private class SubmissionLocationCallback(
    private val submissionLocationPermission: MutableState<String>,
    private val submissionLocationStatus: MutableState<String>,
    private val submissionLocationLatitude: MutableState<String?>,
    private val submissionLocationLongitude: MutableState<String?>,
    private val submissionLocationAccuracyMeters: MutableState<String?>,
    private val submissionLocationSource: MutableState<String>,
    private val submissionLocationCapturedAt: MutableState<String?>,
    private val submissionLocationMockReported: MutableState<Boolean>,
    private val submissionLocationLoading: MutableState<Boolean>,
    private val submissionLocationNotice: MutableState<String?>
) : (ResidentSubmissionLocation) -> Unit {
    override fun invoke(location: ResidentSubmissionLocation) {
        applySubmissionLocation(submissionLocationPermission, submissionLocationStatus, submissionLocationLatitude, submissionLocationLongitude, submissionLocationAccuracyMeters, submissionLocationSource, submissionLocationCapturedAt, submissionLocationMockReported, submissionLocationLoading, submissionLocationNotice, location)
    }
}
