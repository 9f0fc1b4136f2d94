/*
 * Result of a photo freshness check: whether it is valid, and the minutes left.
 */
package com.telberel.mydasma

internal data class ResidentPhotoFreshness(
    val valid: Boolean,
    val minutesRemaining: Int,
)
