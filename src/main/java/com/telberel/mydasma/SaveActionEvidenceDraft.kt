package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/**
 * The action evidence context is passed as contextVersion, so action drafts are tagged by
 * context instead.
 */
internal fun saveActionEvidenceDraft(
    evidenceDraftStore: EvidenceDraftStore,
    actionDraftKey: String,
    actionEvidenceContext: String,
    expectedGeneration: Long,
    citizenActionEvidence: MutableState<List<ComplaintEvidence>>,
): Boolean =
    evidenceDraftStore.save(
        key = actionDraftKey,
        contextVersion = actionEvidenceContext,
        items = citizenActionEvidence.value,
        expectedGeneration = expectedGeneration,
    )
