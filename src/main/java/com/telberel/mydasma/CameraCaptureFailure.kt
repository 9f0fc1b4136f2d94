/*
 * Reasons a camera capture ended without a photo, each turned into a toast message.
 */
package com.telberel.mydasma

internal enum class CameraCaptureFailure { DENIED, CANCELLED, UNAVAILABLE }
