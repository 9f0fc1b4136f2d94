/*
 * Decides whether resident setup should open by itself. It opens only when details are needed, no
 * guest destination is waiting, the user is on Home, and this stage hasn't already opened
 * automatically.
 */
package com.telberel.mydasma

fun shouldAutomaticallyOpenResidentSetup(
    needsDetails: Boolean,
    stage: String,
    lastAutomaticallyOpenedStage: String,
    currentRoute: String,
    hasPendingGuestDestination: Boolean,
): Boolean {
    return needsDetails &&
        !hasPendingGuestDestination &&
        currentRoute == "Home" &&
        stage != lastAutomaticallyOpenedStage
}
