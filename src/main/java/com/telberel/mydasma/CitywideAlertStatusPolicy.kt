/*
 * Reduces configuration, server, permission and topic flags to one CitywideAlertStatus by checking
 * them in a fixed order, so the first failing check decides the result.
 */
package com.telberel.mydasma

object CitywideAlertStatusPolicy {
    /**
     * projectIdsMatch defaults to true, so callers that omit it never get
     * APP_CONFIGURATION_MISMATCH; an unconfigured and unverified setup yields NOT_CONFIGURED
     * because that check comes first.
     */
    fun evaluate(
        configured: Boolean,
        senderReady: Boolean,
        senderVerified: Boolean,
        notificationsEnabled: Boolean,
        appAlertsEnabled: Boolean,
        topicsSubscribed: Boolean,
        topicFailurePending: Boolean,
        projectIdsMatch: Boolean = true
    ): CitywideAlertStatus = when {
        !configured -> CitywideAlertStatus.NOT_CONFIGURED
        !senderVerified -> CitywideAlertStatus.SERVER_UNVERIFIED
        !senderReady -> CitywideAlertStatus.SERVER_NOT_READY
        !projectIdsMatch -> CitywideAlertStatus.APP_CONFIGURATION_MISMATCH
        !notificationsEnabled -> CitywideAlertStatus.DISABLED
        !appAlertsEnabled -> CitywideAlertStatus.ANDROID_PERMISSION_REQUIRED
        // Confirmed subscriptions report READY even when topicFailurePending is true.
        topicsSubscribed -> CitywideAlertStatus.READY
        // Reached only when no topics are subscribed: a pending failure gives RETRYING, otherwise
        // CONNECTING.
        topicFailurePending -> CitywideAlertStatus.RETRYING
        else -> CitywideAlertStatus.CONNECTING
    }
}
