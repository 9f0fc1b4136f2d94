package com.telberel.mydasma

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object CitizenSubmissionGuard {
    /**
     * Held as Compose state, so anything reading isBusy recomposes when it changes.
     */
    private var activeCount by mutableIntStateOf(0)

    val isBusy: Boolean get() = activeCount > 0

    internal fun acquire() { activeCount += 1 }

    /**
     * Clamped at zero, so an unmatched release cannot make the count negative.
     */
    internal fun release() { activeCount = (activeCount - 1).coerceAtLeast(0) }
}
