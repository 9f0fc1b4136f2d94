/*
 * Clears the account's phone draft off the main thread, then calls the change callback and the
 * back callback, in that order.
 */
package com.telberel.mydasma

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearResidentPhoneDraft(
    phoneDraftStore: ResidentEnrollmentTextDraftStore,
    accountId: Long,
    onDraftChanged: () -> Unit,
    onBack: () -> Unit
) {
    withContext(Dispatchers.IO) { phoneDraftStore.clear(accountId) }
    onDraftChanged()
    onBack()
}
