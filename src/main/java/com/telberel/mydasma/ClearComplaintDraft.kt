/*
 * Deletes the evidence draft stored under the given key.
 */
package com.telberel.mydasma

internal fun clearComplaintDraft(store: EvidenceDraftStore, draftKey: String) = store.clear(draftKey)
