/*
 * Carries a citizen request's privacy and retention details, which default to empty strings and no
 * legal hold.
 */
package com.telberel.mydasma

data class CitizenRequestCompliance(
    val privacyNoticeVersion: String = "",
    val retentionNotice: String = "",
    val privacyContact: String = "",
    val dataSubjectRequest: String = "",
    val legalHold: Boolean = false
)
