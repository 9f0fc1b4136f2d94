/*
 * Computes the next step of a camera capture flow as pure functions of the caller-held
 * CameraCaptureStep, holding no state itself. Callers pass the step through begin, then
 * afterPermission once a permission answer arrives, and check acceptsResult before using a photo;
 * message gives English or Filipino failure text.
 */
package com.telberel.mydasma

import java.util.Locale

object CameraCapturePolicy {
    /**
     * Steps other than IDLE return unchanged, so repeated calls mid-capture do not restart the
     * flow.
     */
    fun begin(current: CameraCaptureStep, hasPermission: Boolean): CameraCaptureStep =
        if (current != CameraCaptureStep.IDLE) current
        else if (hasPermission) CameraCaptureStep.TAKE_PICTURE
        else CameraCaptureStep.REQUEST_PERMISSION

    /**
     * Acts only in REQUEST_PERMISSION; any failed condition, such as a revoked permission or an
     * inactive caller, drops back to IDLE.
     */
    fun afterPermission(
        current: CameraCaptureStep,
        granted: Boolean,
        permissionStillGranted: Boolean,
        active: Boolean,
    ): CameraCaptureStep =
        if (current != CameraCaptureStep.REQUEST_PERMISSION) current
        else if (active && granted && permissionStillGranted) CameraCaptureStep.TAKE_PICTURE
        else CameraCaptureStep.IDLE

    fun acceptsResult(current: CameraCaptureStep, active: Boolean): Boolean =
        active && current == CameraCaptureStep.TAKE_PICTURE

    internal fun message(language: String, reason: CameraCaptureFailure): String {
        // Only the primary subtag counts, case-insensitively: "fil-PH" and "TL" both select
        // Filipino.
        val isFilipino = language.lowercase(Locale.ROOT).substringBefore('-') in setOf("fil", "tl")
        return when (reason) {
            CameraCaptureFailure.DENIED -> if (isFilipino) {
                "Hindi pinayagan ang camera. Payagan ang Camera sa Settings > Permissions ng app, at subukang muli."
            } else {
                "Camera access was not granted. Allow Camera in this app's Settings > Permissions, then try again."
            }
            CameraCaptureFailure.CANCELLED -> if (isFilipino) {
                "Walang nakuhang larawan. Maaari mong buksan ang camera at subukang muli."
            } else {
                "No photo was captured. You can open the camera and try again."
            }
            CameraCaptureFailure.UNAVAILABLE -> if (isFilipino) {
                "Hindi mabuksan ang camera. Isara ang ibang app na gumagamit nito, at subukang muli."
            } else {
                "The camera could not open. Close other camera apps and try again."
            }
        }
    }
}
