/*
 * Carries sign-up credentials plus the privacy consent flag and notice version.
 */
package com.telberel.mydasma

data class CitizenRegistrationRequest(
    val email: String,
    val password: String,
    val privacyConsent: Boolean,
    val privacyNoticeVersion: String
)
