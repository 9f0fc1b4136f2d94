/*
 * Reads the owner's saved copy on the IO dispatcher; a null result becomes an ApiFailure asking
 * the user to check their profile status.
 */
package com.telberel.mydasma

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFrozenSubmission(store:ResidentSubmissionRecoveryStore,owner:Long)=withContext(Dispatchers.IO){store.read(owner)} ?: throw ApiFailure("The saved retry copy could not be opened. Check your profile status before starting another submission.")
