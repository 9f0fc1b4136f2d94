/*
 * Groups a checkpoint's basis, field values, ambiguity flag and optional attempt.
 */
package com.telberel.mydasma

internal data class CitizenPortalTextCheckpoint(
    val basis: String,
    val values: Map<String, String>,
    val ambiguous: Boolean = false,
    val attempt: CitizenPortalAttempt? = null,
)
