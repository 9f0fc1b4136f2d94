/*
 * Carries one citizen action on a request; the reference, kind, client action id and row version
 * are required, while message, consent, corrections, attachments and payload hash default to empty
 * or false.
 */
package com.telberel.mydasma

data class CitizenRequestActionInput(
    val referenceNo: String,
    val requestKind: String,
    val action: CitizenRequestActionKind,
    val clientActionId: String,
    val rowVersion: Int,
    val message: String = "",
    val privacyNoticeVersion: String = "",
    val privacyConsent: Boolean = false,
    val corrections: Map<String, String> = emptyMap(),
    val attachments: List<ComplaintEvidence> = emptyList(),
    val clientPayloadHash: String = ""
)
