/*
 * Removes the stored evidence draft for the given key from the draft store.
 */
package com.telberel.mydasma

internal fun clearServiceRequestDraft(
    serviceEvidenceDraftStore: EvidenceDraftStore,
    draftKey: String
) {
    serviceEvidenceDraftStore.clear(draftKey)
}
