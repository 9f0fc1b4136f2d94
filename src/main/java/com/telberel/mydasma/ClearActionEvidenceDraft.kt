/*
 * Removes the stored evidence draft held under the given action draft key.
 */
package com.telberel.mydasma

internal fun clearActionEvidenceDraft(
    evidenceDraftStore: EvidenceDraftStore,
    actionDraftKey: String,
) {
    evidenceDraftStore.clear(actionDraftKey)
}
