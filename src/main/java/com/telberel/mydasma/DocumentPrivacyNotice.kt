/*
 * Carries the text fields of a privacy notice, each defaulting to an empty string, and reports
 * through a derived property whether every field is filled.
 */
package com.telberel.mydasma

data class DocumentPrivacyNotice(
    val version: String = "",
    val title: String = "",
    val lawfulBasis: String = "",
    val personalInformationController: String = "",
    val dpoName: String = "",
    val dpoContact: String = "",
    val recipients: String = "",
    val retentionPeriod: String = "",
    val retentionAuthority: String = "",
    val destructionMethod: String = "",
    val dataSubjectRequest: String = "",
    val breachContact: String = ""
) {
    /**
     * This is computed on each read, not stored, so a copy with changed fields gets a fresh
     * answer; a single whitespace-only field, such as a retentionPeriod of three spaces, makes it
     * false.
     */
    val isComplete: Boolean
        get() = listOf(
            version,
            title,
            lawfulBasis,
            personalInformationController,
            dpoName,
            dpoContact,
            recipients,
            retentionPeriod,
            retentionAuthority,
            destructionMethod,
            dataSubjectRequest,
            breachContact
        ).all { it.isNotBlank() }
}
