package com.telberel.mydasma

/**
 * The portal form a resident record kept on the city portal needs before requests can be filed:
 * "link" while the account waits to be linked to that record, "profile" while a record that did
 * not come from the app's own enrollment must be completed or updated. Null when the app's own
 * screens handle the profile.
 */
internal fun residentPortalForm(setup: ResidentProfileSetup?): String? = when {
    setup == null -> null
    setup.accountLinkPending -> "link"
    setup.profileSource != "resident_enrollment" &&
        setup.stage in setOf("complete_profile", "update_needed") -> "profile"
    else -> null
}
