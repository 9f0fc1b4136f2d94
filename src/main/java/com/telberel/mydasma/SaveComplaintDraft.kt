/*
 * Writes the current evidence list and privacy notice version to the draft store under the key,
 * passing the expected generation and returning the store's result.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal fun saveComplaintDraft(
    store: EvidenceDraftStore,
    draftKey: String,
    complaintPrivacyNoticeVersion: String,
    expectedGeneration: Long,
    evidence: MutableState<List<ComplaintEvidence>>
): Boolean =
    store.save(draftKey, complaintPrivacyNoticeVersion, complaintScreenEvidence(evidence), expectedGeneration)
