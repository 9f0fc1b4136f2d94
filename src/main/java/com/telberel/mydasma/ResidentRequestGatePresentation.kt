/*
 * Turns a dashboard's resident request access state into the title, message, action label, accent
 * and icon shown when filing is gated. residentRequestGatePresentation asks the dashboard for its
 * access state and builds one of seven fixed presentations. Most of them show the trimmed
 * profile-setup message from the server and fall back to built-in text when that message is blank.
 * The result is a plain immutable value for the UI to render.
 */
package com.telberel.mydasma

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Info
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Everything one gate screen needs. The accent sets the tone and the icon sits beside the title.
 */
internal data class ResidentRequestGatePresentation(
    val title: String,
    val message: String,
    val actionLabel: String,
    val accent: CitizenAccent,
    val icon: ImageVector,
)

/**
 * What a service, complaint or document entry shows a resident who can't file yet, and why; the
 * action opens resident setup (or, for email, resends the verification).
 */
internal fun residentRequestGatePresentation(dashboard: Dashboard): ResidentRequestGatePresentation {
    // The server's own message wins when it gives one, since it knows the case best.
    val serverMessage = dashboard.profileSetup.message.trim()
    /**
     * The when has no else branch, so each access value needs its own case here, and adding a
     * value means adding a branch.
     */
    return when (dashboard.residentRequestAccess()) {
        // Email verification always uses fixed text and ignores the server message.
        ResidentRequestAccess.VERIFY_EMAIL -> ResidentRequestGatePresentation(
            "Verify your email", "Verify your email address before filing requests.",
            "Resend verification", CitizenAccent.WARNING, Icons.Filled.Email
        )
        // A server message of only spaces trims to an empty string, which is blank, so the
        // built-in sentence is shown instead.
        ResidentRequestAccess.COMPLETE_PROFILE -> ResidentRequestGatePresentation(
            "Complete your resident profile",
            serverMessage.ifBlank { "Complete your resident profile so your barangay can verify you before you file requests." },
            "Complete profile", CitizenAccent.PRIMARY, Icons.Filled.Badge
        )
        ResidentRequestAccess.UPDATE_PROFILE -> ResidentRequestGatePresentation(
            "Update your resident profile",
            serverMessage.ifBlank { "Your barangay asked for corrections to your resident profile." },
            "Update profile", CitizenAccent.ATTENTION, Icons.Filled.Edit
        )
        ResidentRequestAccess.TEMPORARILY_UNAVAILABLE -> ResidentRequestGatePresentation(
            "Requests are paused",
            serverMessage.ifBlank { "Resident requests are temporarily unavailable. Please try again later." },
            "View status", CitizenAccent.INFO, Icons.Filled.Info
        )
        // Pending review, paused requests and approved-but-unavailable all offer "View status"
        // with the INFO accent, and they differ only in title, fallback text and icon.
        ResidentRequestAccess.PENDING_APPROVAL -> ResidentRequestGatePresentation(
            "Profile under review",
            serverMessage.ifBlank { "Your resident profile is waiting for barangay review. You can file requests once it is approved." },
            "View status", CitizenAccent.INFO, Icons.Filled.HourglassTop
        )
        ResidentRequestAccess.APPROVED_BUT_UNAVAILABLE -> ResidentRequestGatePresentation(
            "Requests unavailable",
            serverMessage.ifBlank { "Your profile is approved, but requests are not available for your account yet." },
            "View status", CitizenAccent.INFO, Icons.Filled.Info
        )
        // READY also ignores the server message, because nothing blocks the resident here.
        ResidentRequestAccess.READY -> ResidentRequestGatePresentation(
            "Verified resident", "You can file requests.", "View profile", CitizenAccent.SUCCESS, Icons.Filled.CheckCircle
        )
    }
}
