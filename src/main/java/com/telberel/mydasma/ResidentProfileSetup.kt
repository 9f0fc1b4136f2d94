/*
 * Holds a resident's setup stage, status, submit permission and prompt text, with defaulted
 * number, link and source fields.
 */
package com.telberel.mydasma

data class ResidentProfileSetup(
    val stage: String,
    val status: String,
    val canSubmitRequests: Boolean,
    val message: String,
    val actionLabel: String,
    val officialResidentNumber: String = "",
    val accountLinkPending: Boolean = false,
    val profileSource: String = "resident_enrollment"
)
