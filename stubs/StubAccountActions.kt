// Stand-in for the MyDasma backend, which can't be had here: the account actions of the
// replacement api.php (profile, barangay, email change, password change, deletion, activity), the
// profile photo page and the release feed mydasma_release_v1.php.
package com.telberel.mydasma.stubs

import org.json.JSONArray
import org.json.JSONObject

object StubAccountActions {
    const val EMAIL_CHANGE_SUBJECT = "Confirm your new MyGenTri email"

    private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val mobilePattern = Regex("\\+639[0-9]{9}")

    fun register(backend: StubBackend) {
        backend.action("update_profile", ::updateProfile)
        backend.action("update_barangay", ::updateBarangay)
        backend.action("request_email_change", ::requestEmailChange)
        backend.action("confirm_email_change", ::confirmEmailChange)
        backend.action("change_password", ::changePassword)
        backend.action("delete_account", ::deleteAccount)
        backend.action("account_activity", ::accountActivity)
        backend.page("citizen_profile_photo.php", ::profilePhoto)
        backend.page("mydasma_release_v1.php", ::releaseFeed)
    }

    private val state: StubState get() = StubBackend.state

    /** What a test's "the city publishes a release" does: the feed answers with it from now on. */
    fun publishRelease(versionCode: Int, versionName: String) = synchronized(StubBackend) {
        state.release = StubRelease(versionCode, versionName)
    }

    /** What following the newest email-change link sent to [newEmail] does. */
    fun followEmailChangeLink(newEmail: String): Boolean = synchronized(StubBackend) {
        val account = state.accounts.firstOrNull { it.pendingEmail.equals(newEmail.trim(), ignoreCase = true) }
        if (account == null || state.outbox.none { it.to.equals(newEmail.trim(), true) && it.subject == EMAIL_CHANGE_SUBJECT }) {
            return false
        }
        account.pendingEmailProven = true
        true
    }

    private fun requirePassword(account: StubAccount, call: StubCall) {
        if (!state.passwordMatches(account, call.text("current_password"))) {
            throw StubRejection(422, "Your current password is incorrect.", "invalid_current_password")
        }
    }

    private fun updateProfile(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val fullName = call.text("full_name").trim()
        val contactNo = call.text("contact_no").trim()
        if (fullName.length > 120) throw StubRejection(422, "Use at most 120 characters for your name.", "invalid_full_name")
        if (contactNo.isNotEmpty() && !mobilePattern.matches(contactNo)) {
            throw StubRejection(422, "Enter a Philippine mobile number such as 0917 123 4567.", "invalid_contact_no")
        }
        account.fullName = fullName
        account.contactNo = contactNo
        state.recordActivity(account, "profile_updated", "Profile updated", "Name and contact number saved.")
        return StubReply.ok("account" to StubDashboard.accountJson(account), "message" to "Your account details were saved.")
    }

    private fun updateBarangay(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val barangay = call.text("barangay")
        if (barangay !in state.barangays) throw StubRejection(422, "Choose a barangay of General Trias.", "invalid_barangay")
        account.barangay = barangay
        state.recordActivity(account, "barangay_updated", "Barangay updated", barangay)
        return StubReply.ok("message" to "Your barangay is now $barangay.")
    }

    private fun requestEmailChange(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val newEmail = call.text("new_email").trim()
        if (!emailPattern.matches(newEmail)) throw StubRejection(422, "Enter a valid email address.", "invalid_email")
        requirePassword(account, call)
        if (newEmail.equals(account.email, ignoreCase = true)) {
            throw StubRejection(422, "This is already your email address.", "same_email")
        }
        if (state.accountByEmail(newEmail) != null) throw StubRejection(422, "Another account already uses this email.", "email_taken")
        account.pendingEmail = newEmail
        account.pendingEmailProven = false
        state.outbox += StubMail(newEmail, EMAIL_CHANGE_SUBJECT,
            "https://portal.example/sites/bims/public/citizen_confirm_email_change.php", state.randomToken(24))
        state.recordActivity(account, "email_change_requested", "Email change requested", newEmail)
        return StubReply.ok("message" to "We sent a confirmation link to $newEmail. Open it, then confirm the change here.")
    }

    private fun confirmEmailChange(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val newEmail = call.text("new_email").trim()
        requirePassword(account, call)
        if (account.pendingEmail.isEmpty() || !account.pendingEmail.equals(newEmail, ignoreCase = true)) {
            throw StubRejection(422, "Ask for the email change first.", "no_pending_email")
        }
        if (!account.pendingEmailProven) {
            throw StubRejection(422, "Open the link we sent to $newEmail first.", "email_change_unconfirmed")
        }
        if (state.accounts.any { it !== account && it.email.equals(newEmail, ignoreCase = true) }) {
            throw StubRejection(422, "Another account already uses this email.", "email_taken")
        }
        val oldEmail = account.email
        account.email = account.pendingEmail
        account.emailVerified = true
        account.pendingEmail = ""
        account.pendingEmailProven = false
        state.recordActivity(account, "email_changed", "Email changed", "$oldEmail to ${account.email}")
        return StubReply.ok("message" to "Your email is now ${account.email}.")
    }

    private fun changePassword(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        requirePassword(account, call)
        val password = call.text("new_password")
        if (password.length < 10 || password.none(Char::isUpperCase) || password.none(Char::isLowerCase) || password.none(Char::isDigit)) {
            throw StubRejection(422, "Use at least 10 characters with upper-case and lower-case letters and a number.", "weak_password")
        }
        if (state.passwordMatches(account, password)) throw StubRejection(422, "Choose a password you have not used here.", "same_password")
        state.setPassword(account, password)
        // Every device signs in again with the new password.
        state.endSessions(account.id)
        state.recordActivity(account, "password_changed", "Password changed")
        return StubReply.ok("message" to "Your password was changed. Sign in with your new password.")
    }

    private fun deleteAccount(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        requirePassword(account, call)
        state.endSessions(account.id)
        state.accounts.remove(account)
        state.notifications.removeAll { it.accountId == account.id }
        state.activity.removeAll { it.accountId == account.id }
        return StubReply.ok("message" to "Your MyGenTri account was deleted.")
    }

    private fun accountActivity(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val entries = state.activity.filter { it.accountId == account.id }.asReversed()
        return StubReply.ok("activity" to JSONArray(entries.map {
            JSONObject().put("action_key", it.actionKey).put("title", it.title).put("details", it.details)
                .put("source", "mobile").put("created_at", it.createdAt)
        }))
    }

    /** Only the photo's own account may read it. */
    private fun profilePhoto(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val photo = account.profilePhoto
        if (call.query["account"] != account.id.toString() || photo == null) {
            return StubReply.rejection(404, "No profile photo.", "not_found")
        }
        return StubReply(200, "", "image/png", bytes = photo)
    }

    /** The fresh-v1 release manifest, in exactly the keys MyDasmaUpdateChecker.parseFreshV1 accepts. */
    private fun releaseFeed(call: StubCall): StubReply {
        val release = state.release
        val json = JSONObject()
            .put("releaseChannel", "fresh-v1")
            .put("packageName", "com.telberel.mydasma")
            .put("versionCode", release.versionCode)
            .put("versionName", release.versionName)
            .put("sha256", release.sha256)
            .put("bytes", release.bytes)
            .put("downloadUrl", "https://releases.example/public/downloads/MyDasma-v1.apk")
            .put("publishedAt", release.publishedAt)
        release.minimumSupportedVersionCode?.let { json.put("minimumSupportedVersionCode", it) }
        return StubReply(200, json.toString())
    }
}
