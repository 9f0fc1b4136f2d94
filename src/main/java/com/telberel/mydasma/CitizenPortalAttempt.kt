package com.telberel.mydasma

/**
 * Pairs an action with a case id, row version and submission digest.
 */
data class CitizenPortalAttempt(
    val action: String,
    val caseId: Long,
    val rowVersion: Long,
    val submissionDigest: String,
)
