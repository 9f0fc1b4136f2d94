/*
 * Client-side checks for the citizen sign-in, registration, recovery and password-change forms,
 * plus cleanup of a free-text contact value. The submit checks build on citizenAccountFormIssues,
 * and each can-submit check returns false while busy.
 */
package com.telberel.mydasma

/**
 * Collects every failed rule at once, in the order EMAIL, PASSWORD_STRENGTH,
 * PASSWORD_CONFIRMATION, PRIVACY; an empty list means the form passes.
 */
internal fun citizenAccountFormIssues(
    email: String,
    password: String,
    confirmation: String,
    privacy: Boolean
): List<CitizenAccountFormIssue> = buildList {
    if (!email.contains('@')) add(CitizenAccountFormIssue.EMAIL)
    val hasUpper = password.any { it.isUpperCase() }
    val hasLower = password.any { it.isLowerCase() }
    val hasDigit = password.any { it.isDigit() }
    // Length counts UTF-16 units, so "Abcdefgh1" (9) fails and "Abcdefgh12" passes.
    if (password.length < 10 || !hasUpper || !hasLower || !hasDigit) {
        add(CitizenAccountFormIssue.PASSWORD_STRENGTH)
    }
    // An empty confirmation is flagged even when the password is empty too.
    if (password != confirmation || confirmation.isEmpty()) {
        add(CitizenAccountFormIssue.PASSWORD_CONFIRMATION)
    }
    if (!privacy) add(CitizenAccountFormIssue.PRIVACY)
}

internal fun canSubmitCitizenAuthentication(
    registering: Boolean,
    busy: Boolean,
    email: String,
    password: String,
    confirmation: String,
    privacy: Boolean
): Boolean = !busy && if (registering) {
    citizenAccountFormIssues(email, password, confirmation, privacy).isEmpty()
} else {
    // Sign-in needs only non-blank fields; the strength rules apply only when registering.
    email.isNotBlank() && password.isNotBlank()
}

internal fun citizenPasswordRecoveryAction(
    email: String,
    busy: Boolean
): CitizenPasswordRecoveryAction = when {
    // busy is checked first, so a blank email while busy still yields WAIT.
    busy -> CitizenPasswordRecoveryAction.WAIT
    email.isBlank() -> CitizenPasswordRecoveryAction.FOCUS_EMAIL
    else -> CitizenPasswordRecoveryAction.REQUEST_LINK
}

// The e-mail plays no part in a password change, so a valid placeholder stands in for it.
internal fun canSubmitCitizenPasswordChange(
    verifiedEmail: Boolean,
    busy: Boolean,
    current: String,
    password: String,
    confirmation: String
): Boolean = verifiedEmail && !busy && current.isNotBlank() &&
    citizenAccountFormIssues("account@example.com", password, confirmation, true).isEmpty()

internal fun citizenRequestContact(value: String): String {
    val cleaned = value.trim(' ', '\t', '\n', '\r', '\u0000', '\u000B')
        .replace(CitizenRequestContactControlCharactersRegex, "")
    // Limit by code points so surrogate pairs are never split.
    val codePoints = cleaned.codePoints().limit(60L).toArray()
    // The count is capped at 60 to match the array size, so 75 code points give 60.
    return String(codePoints, 0, cleaned.codePointCount(0, cleaned.length).coerceAtMost(60))
}

/**
 * Unconfirmed values are passed through untouched, with no trimming, control removal or 60 limit.
 */
internal fun citizenRequestContactForSubmission(value: String, unconfirmed: Boolean): String =
    if (unconfirmed) value else citizenRequestContact(value)

/**
 * Covers only the C0 controls and DEL, so other Unicode control characters remain.
 */
private val CitizenRequestContactControlCharactersRegex = Regex("[\\u0000-\\u001F\\u007F]")
