package com.telberel.mydasma

/**
 * Two targets are equal only when destination, reference and notificationKey all match.
 */
internal data class NotificationLaunchTarget(
    val destination: String,
    val reference: String,
    val notificationKey: String
)
