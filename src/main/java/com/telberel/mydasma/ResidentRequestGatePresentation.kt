package com.telberel.mydasma

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Groups the title, message, action label, accent and icon shown together.
 */
internal data class ResidentRequestGatePresentation(
    val title: String,
    val message: String,
    val actionLabel: String,
    val accent: CitizenAccent,
    val icon: ImageVector,
)

/**
 * What an account that can't file yet sees in place of a request form. The server's own message
 * and action label win when it sends them, since it knows the review's state best. Plain text, as
 * the submit paths also throw its message outside composition.
 */
internal fun residentRequestGatePresentation(dashboard: Dashboard): ResidentRequestGatePresentation {
    val setup = dashboard.profileSetup
    val fallback = when (dashboard.residentRequestAccess()) {
        ResidentRequestAccess.VERIFY_EMAIL -> ResidentRequestGatePresentation(
            "Verify your email first",
            "Open the link we emailed you, then complete your resident profile.",
            "Complete profile", CitizenAccent.WARNING, Icons.Filled.Email
        )
        ResidentRequestAccess.COMPLETE_PROFILE -> ResidentRequestGatePresentation(
            "Complete your resident profile",
            "Your barangay verifies residents before they can file requests.",
            "Complete profile", CitizenAccent.ATTENTION, Icons.Filled.PersonAdd
        )
        ResidentRequestAccess.UPDATE_PROFILE -> ResidentRequestGatePresentation(
            "Update your resident profile",
            "Your barangay asked for corrections before you can file requests.",
            "Update profile", CitizenAccent.WARNING, Icons.Filled.EditNote
        )
        ResidentRequestAccess.TEMPORARILY_UNAVAILABLE, ResidentRequestAccess.APPROVED_BUT_UNAVAILABLE -> ResidentRequestGatePresentation(
            "Requests are paused",
            "Filing is not available for your account right now. Try again later.",
            "View profile", CitizenAccent.INFO, Icons.Filled.Block
        )
        ResidentRequestAccess.PENDING_APPROVAL, ResidentRequestAccess.READY -> ResidentRequestGatePresentation(
            "Waiting for barangay approval",
            "You can file requests once your resident profile is approved.",
            "View status", CitizenAccent.INFO, Icons.Filled.HourglassTop
        )
    }
    return fallback.copy(
        message = setup.message.ifBlank { fallback.message },
        actionLabel = setup.actionLabel.ifBlank { fallback.actionLabel }
    )
}
