/*
 * Bundles a registration's session, account and message with enrollment details that default to
 * "For Review".
 */
package com.telberel.mydasma

data class RegistrationResult(
    val session: ApiSession,
    val account: CitizenAccount,
    val message: String,
    val enrollmentReference: String = "",
    val enrollmentStatus: String = "For Review",
    val verificationProgress: ResidentVerificationProgress? = null,
)
