// Stand-in for the MyDasma backend, which can't be had here: the account and dashboard actions of
// the replacement api.php (sign-in, registration, session refresh, password reset, verification
// mail, bootstrap and notification reads).
package com.telberel.mydasma.stubs

import org.json.JSONObject

object StubAuthActions {
    const val VERIFY_SUBJECT = "Verify your MyGenTri email"
    const val RESET_SUBJECT = "Reset your MyGenTri password"

    private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    fun register(backend: StubBackend) {
        backend.action("login", ::login)
        backend.action("register", ::registerAccount)
        backend.action("refresh", ::refresh)
        backend.action("request_password_reset", ::requestPasswordReset)
        backend.action("resend_verification", ::resendVerification)
        backend.action("bootstrap", ::bootstrap)
        backend.action("mark_notifications_read", ::markNotificationsRead)
    }

    private val state: StubState get() = StubBackend.state

    /** The signed-in account, or the 401 that makes the app refresh its session. */
    fun requireAccount(call: StubCall): StubAccount =
        state.accountForAccess(call.bearer) ?: throw StubRejection(401, "Sign in is required.", "access_token_invalid")

    private fun sessionReply(account: StubAccount, tokens: Pair<StubToken, StubToken>, vararg extra: Pair<String, Any?>): StubReply =
        StubReply.ok(
            "access_token" to tokens.first.value,
            "refresh_token" to tokens.second.value,
            "expires_in" to state.accessTtlMillis / 1000,
            "account" to StubDashboard.accountJson(account),
            *extra,
        )

    private fun login(call: StubCall): StubReply {
        val email = call.text("email").trim()
        val password = call.text("password")
        val deviceId = call.text("device_id")
        if (email.isEmpty() || password.isEmpty()) throw StubRejection(422, "Enter your email and password.", "missing_credentials")
        val account = state.accountByEmail(email)
        // Unknown emails and wrong passwords get the same answer, so sign-in cannot probe accounts.
        if (account == null || !state.passwordMatches(account, password)) {
            throw StubRejection(401, "The email or password is incorrect.", "invalid_credentials")
        }
        return sessionReply(account, state.issueSession(account, deviceId))
    }

    private fun registerAccount(call: StubCall): StubReply {
        val email = call.text("email").trim()
        val password = call.text("password")
        if (!emailPattern.matches(email)) throw StubRejection(422, "Enter a valid email address.", "invalid_email")
        if (password.length < 10 || password.none(Char::isUpperCase) || password.none(Char::isLowerCase) || password.none(Char::isDigit)) {
            throw StubRejection(422, "Use at least 10 characters with upper-case and lower-case letters and a number.", "weak_password")
        }
        if (!call.flag("privacy_consent")) throw StubRejection(422, "Accept the privacy notice to create an account.", "privacy_consent_required")
        if (state.accountByEmail(email) != null) {
            throw StubRejection(422, "An account already uses this email. Sign in or reset your password.", "email_taken")
        }
        val account = state.createAccount(email, password, fullName = "", barangay = "", verified = false)
        state.mail(account, VERIFY_SUBJECT, "citizen_verify_email.php")
        state.notify(account, "registration_event", "Welcome to MyGenTri", "Verify your email, then complete your resident profile.", "resident_setup")
        return sessionReply(
            account,
            state.issueSession(account, call.text("device_id")),
            "message" to "Your account is ready. We sent a verification link to ${account.email}.",
        )
    }

    /**
     * Rotates the refresh token. A retry with the operation id that already rotated it gets the
     * same new pair; any other reuse of a rotated token ends every session of the account.
     */
    private fun refresh(call: StubCall): StubReply {
        val ended = StubRejection(401, "Your session has ended. Please sign in again.", "refresh_rejected")
        val token = state.refreshTokens[call.text("refresh_token")] ?: throw ended
        val operationId = call.text("operation_id")
        val account = state.account(token.accountId) ?: throw ended
        if (token.revoked || token.expiresAtMillis <= state.now()) throw ended
        if (token.deviceId.isNotEmpty() && token.deviceId != call.text("device_id")) throw ended
        token.rotatedTo?.let { issued ->
            if (operationId.isNotEmpty() && operationId == token.rotatedBy && !issued.second.revoked) {
                return sessionReply(account, issued)
            }
            state.endSessions(account.id)
            throw ended
        }
        val issued = state.issueSession(account, token.deviceId)
        token.rotatedBy = operationId
        token.rotatedTo = issued
        return sessionReply(account, issued)
    }

    private fun requestPasswordReset(call: StubCall): StubReply {
        val email = call.text("email").trim()
        if (!emailPattern.matches(email)) throw StubRejection(422, "Enter a valid email address.", "invalid_email")
        // The answer is the same whether or not the account exists.
        state.accountByEmail(email)?.let { state.mail(it, RESET_SUBJECT, "citizen_forgot_password.php") }
        return StubReply.ok("message" to "If an account uses $email, a password reset link is on its way.")
    }

    private fun resendVerification(call: StubCall): StubReply {
        val account = requireAccount(call)
        if (account.emailVerified) return StubReply.ok("message" to "Your email is already verified.")
        state.mail(account, VERIFY_SUBJECT, "citizen_verify_email.php")
        return StubReply.ok("message" to "We sent a new verification link to ${account.email}.")
    }

    /** Public without a token; with one, the token must be live and the answer is that account's. */
    private fun bootstrap(call: StubCall): StubReply {
        val account = if (call.bearer == null) null else requireAccount(call)
        return StubReply.ok(StubDashboard.build(state, account))
    }

    private fun markNotificationsRead(call: StubCall): StubReply {
        val account = requireAccount(call)
        val keys = call.body.optJSONArray("keys") ?: throw StubRejection(422, "Choose the notifications to mark as read.", "missing_keys")
        val wanted = (0 until keys.length()).map { keys.optString(it) }.toSet()
        val marked = state.notifications.filter { it.accountId == account.id && it.key in wanted && !it.read }
        marked.forEach { it.read = true }
        return StubReply.ok(JSONObject().put("marked", marked.size))
    }
}
