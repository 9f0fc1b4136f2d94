/*
 * Steps of the capture flow that CameraCapturePolicy moves between.
 */
package com.telberel.mydasma

enum class CameraCaptureStep {
    IDLE,
    REQUEST_PERMISSION,
    TAKE_PICTURE,
}
