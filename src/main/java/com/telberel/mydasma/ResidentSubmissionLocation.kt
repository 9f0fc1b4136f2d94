/*
 * Location data held as strings, with permission and status starting at "not_requested" and
 * mockReported at null when unset.
 */
package com.telberel.mydasma

internal data class ResidentSubmissionLocation(
    val permission: String = "not_requested",
    val status: String = "not_requested",
    val latitude: String = "",
    val longitude: String = "",
    val accuracyMeters: String = "",
    val source: String = "",
    val capturedAt: String = "",
    val mockReported: Boolean? = null,
)
