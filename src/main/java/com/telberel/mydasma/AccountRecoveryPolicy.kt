/*
 * Decides when a failure should end the session, and builds a fallback dashboard for when live
 * account sync fails. The fallback pairs the signed-in account with any public dashboard data, an
 * empty request list, and a profile setup stage that blocks request submission and shows the retry
 * message.
 */
package com.telberel.mydasma

internal const val ACCOUNT_SYNC_RECOVERY_MESSAGE =
    "Live account updates are temporarily unavailable. Your account is still " +
        "signed in, and MyGenTri will retry automatically."

internal const val RESIDENT_SETUP_TEMPORARILY_UNAVAILABLE_STAGE =
    "temporarily_unavailable"

/**
 * Any throwable that is not an ApiFailure yields false through the elvis fallback, so the session
 * is kept.
 */
internal fun Throwable.authoritativelyEndsSession(): Boolean =
    (this as? ApiFailure)?.let {
        // Both conditions must hold: an unflagged 401 returns false, and so does an authoritative
        // 500.
        it.authoritativeRejection && it.statusCode in setOf(401, 403)
    } ?: false

/**
 * Keeps the signed-in account visible while live sync fails. Public dashboard data is reused where
 * present, and lists fall back to empty when it is null.
 */
internal fun accountRecoveryDashboard(
    account: CitizenAccount,
    publicDashboard: Dashboard?,
): Dashboard =
    Dashboard(
        brandTheme = publicDashboard?.brandTheme,
        themeRevision = publicDashboard?.themeRevision ?: 0,
        account = account,
        barangays = publicDashboard?.barangays.orEmpty(),
        subdivisionsByBarangay = publicDashboard?.subdivisionsByBarangay.orEmpty(),
        serviceCategories = publicDashboard?.serviceCategories.orEmpty(),
        serviceTypes = publicDashboard?.serviceTypes.orEmpty(),
        complaintCategories = publicDashboard?.complaintCategories.orEmpty(),
        complaintPriorities = publicDashboard?.complaintPriorities.orEmpty(),
        announcements = publicDashboard?.announcements.orEmpty(),
        notifications = publicDashboard?.notifications.orEmpty(),
        hotlines = publicDashboard?.hotlines.orEmpty(),
        reports = publicDashboard?.reports.orEmpty(),
        actions = publicDashboard?.actions.orEmpty(),
        requests = emptyList(),
        profileSetup = ResidentProfileSetup(
            stage = RESIDENT_SETUP_TEMPORARILY_UNAVAILABLE_STAGE,
            status = "Live sync unavailable",
            canSubmitRequests = false,
            message = ACCOUNT_SYNC_RECOVERY_MESSAGE,
            "",
        ),
    )
