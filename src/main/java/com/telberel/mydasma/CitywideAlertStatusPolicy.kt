package com.telberel.mydasma

object CitywideAlertStatusPolicy {
    /**
     * Checks run in order and the first failing one wins; unconfigured and disabled together
     * yields NOT_CONFIGURED.
     */
    fun evaluate(
        configured: Boolean,
        senderReady: Boolean,
        senderVerified: Boolean,
        enabled: Boolean,
        permissionGranted: Boolean,
        subscriptionsConfirmed: Boolean,
        retrying: Boolean,
        projectMatches: Boolean = true
    ): CitywideAlertStatus = when {
        !configured -> CitywideAlertStatus.NOT_CONFIGURED
        !senderVerified -> CitywideAlertStatus.SERVER_UNVERIFIED
        !senderReady -> CitywideAlertStatus.SERVER_NOT_READY
        !projectMatches -> CitywideAlertStatus.APP_CONFIGURATION_MISMATCH
        !enabled -> CitywideAlertStatus.DISABLED
        !permissionGranted -> CitywideAlertStatus.ANDROID_PERMISSION_REQUIRED
        // Confirmed subscriptions report READY even when retrying is true.
        subscriptionsConfirmed -> CitywideAlertStatus.READY
        retrying -> CitywideAlertStatus.RETRYING
        else -> CitywideAlertStatus.CONNECTING
    }
}
