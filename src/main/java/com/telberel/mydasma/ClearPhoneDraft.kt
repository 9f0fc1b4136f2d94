/*
 * Removes the saved phone draft for one account through the draft store.
 */
package com.telberel.mydasma

private suspend fun clearPhoneDraft(
    phoneDraftStore: ResidentEnrollmentTextDraftStore,
    accountId: Long
) {
    phoneDraftStore.clear(accountId)
}
