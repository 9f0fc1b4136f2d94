/*
 * Suspends while the Material 3 bottom sheet animates to its expanded state, so it must run inside
 * a coroutine.
 */
package com.telberel.mydasma

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun expandSheet(sheetState: SheetState) {
    sheetState.expand()
}
