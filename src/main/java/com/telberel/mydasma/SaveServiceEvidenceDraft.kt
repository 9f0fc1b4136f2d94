/*
 * Saves the current service evidence under the draft key, tagged with the catalog version, and
 * returns the store's result for the expected generation.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal fun saveServiceEvidenceDraft(
    evidenceDraftStore: EvidenceDraftStore,
    draftKey: String,
    requestCatalog: ServiceRequestCatalogV2,
    expectedGeneration: Long,
    serviceEvidence: MutableState<List<ComplaintEvidence>>,
): Boolean =
    evidenceDraftStore.save(
        key = draftKey,
        contextVersion = requestCatalog.catalogVersion,
        items = serviceEvidence.value,
        expectedGeneration = expectedGeneration,
    )
