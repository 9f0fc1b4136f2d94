package com.telberel.mydasma

/**
 * Generated toString and equals include the password field.
 */
private data class CitizenAccountRegistrationDraft(
    val email: String,
    val password: String,
    val privacyConsent: Boolean,
    val privacyNoticeVersion: String
)
