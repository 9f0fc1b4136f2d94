/*
 * Registration input: credentials, privacy consent flag and accepted notice version.
 */
package com.telberel.mydasma

internal data class CitizenAccountRegistrationDraft(
    val email: String,
    val password: String,
    val privacyConsent: Boolean,
    val privacyNoticeVersion: String
)
