/*
 * Counts in-flight citizen submissions across the whole app so navigation can wait for them. A
 * boundary composable adds one to the count while its submitting flag is true and removes it when
 * the flag changes or the boundary leaves composition. A navigation request is held as pending
 * until neither the local nor the global submission is busy.
 */
package com.telberel.mydasma

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

object CitizenSubmissionGuard {
    /**
     * Compose state, so isBusy read as a LaunchedEffect key restarts the effect when the count
     * changes.
     */
    private var activeCount by mutableIntStateOf(0)

    val isBusy: Boolean get() = activeCount > 0

    internal fun acquire() { activeCount += 1 }

    /**
     * Clamped so an unmatched release cannot drive the count below zero.
     */
    internal fun release() { activeCount = (activeCount - 1).coerceAtLeast(0) }
}

@Composable
fun CitizenSubmissionBoundary(submitting: Boolean) {
    // Keyed on submitting, so a change from true to false disposes the old effect and releases the
    // count it added.
    DisposableEffect(submitting) {
        if (submitting) CitizenSubmissionGuard.acquire()
        onDispose { if (submitting) CitizenSubmissionGuard.release() }
    }
}

@Composable
fun rememberConfirmedSubmissionNavigation(
    submitting: Boolean,
    onNavigate: () -> Unit
): () -> Unit {
    var pending by remember { mutableStateOf(false) }
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Re-checks whenever the pending flag, the local submission or the global guard changes.
    LaunchedEffect(pending, submitting, CitizenSubmissionGuard.isBusy) {
        if (pending && !submitting && !CitizenSubmissionGuard.isBusy) {
            // Cleared before navigating so the request fires only once.
            pending = false
            currentOnNavigate.value()
        }
    }
    // The returned lambda stays the same across recompositions and only marks a request as
    // pending.
    return remember { { pending = true } }
}
