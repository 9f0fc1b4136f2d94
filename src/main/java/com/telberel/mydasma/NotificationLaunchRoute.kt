package com.telberel.mydasma

/**
 * The screen a notification's destination opens: requests and appointments both open My Requests
 * on the notification's reference, "notifications" the panel (not a route), "resident_setup" the
 * resident profile, "profile" the account.
 */
internal fun notificationLaunchRoute(destination: String): String = when (WorkflowPushPolicy.destination(destination)) {
    "news" -> CitizenNewsTab.ANNOUNCEMENTS.newsDestination()
    "emergency" -> "Emergency"
    "requests", "appointments" -> CitizenServiceTab.REQUESTS.route
    "notifications" -> "notifications"
    "resident_setup" -> "resident_setup"
    "profile" -> "Account"
    else -> "Home"
}

/** Public screens open for a guest as they are; the others need sign-in first. */
internal fun notificationLaunchIsPublic(destination: String): Boolean =
    notificationLaunchRoute(destination).let { it == "Home" || it == "Emergency" || it.startsWith("News") }
