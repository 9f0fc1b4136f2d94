/*
 * Keeps a paged list of public records for a kind, query and barangay in Compose state, loading
 * the first page when the inputs or a retry counter change and appending later pages on demand.
 * Both paths stamp a generation number and drop results, errors and loading flags from requests
 * that a newer load has replaced.
 */
package com.telberel.mydasma

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Keeps the first item for each identity, so a record already shown wins over its repeat in a new
 * page; ids [1, 2] plus [2, 3] give [1, 2, 3].
 */
internal fun <T> appendPublicRecords(
    previous: List<T>,
    incoming: List<T>,
    identity: (T) -> Long,
): List<T> = (previous + incoming).distinctBy(identity)

@Composable
internal fun rememberPublicRecordFeed(
    kind: String,
    query: String,
    barangay: String,
    active: Boolean,
): PublicRecordFeedState {
    val client = remember { ApiClient("https://app.example/public/api.php") }
    val scope = rememberCoroutineScope()
    // Keyed on the inputs, so changing any of them drops the old page and flags at once.
    val page = remember(kind, query, barangay) { mutableStateOf<PublicRecordsPage?>(null) }
    val loading = remember(kind, query, barangay) { mutableStateOf(false) }
    val unavailable = remember(kind, query, barangay) { mutableStateOf(false) }
    // Not keyed, so each increment re-runs the effect below.
    val retry = remember { mutableIntStateOf(0) }
    // Bumped on every new load so that results of superseded requests are ignored.
    val requestGeneration = remember { mutableIntStateOf(0) }

    fun loadMore() {
        val current = page.value
        // Skips the request when inactive, already loading, before the first page has loaded, or
        // when the page reports nothing more or a blank cursor.
        if (!active || loading.value || current == null || current.page?.hasMore != true || current.page.nextCursor.isBlank()) return
        val generation = requestGeneration.intValue
        loading.value = true
        unavailable.value = false
        scope.launch {
            try {
                val next = client.publicRecords(kind, query.take(120), current.page.nextCursor, barangay)
                if (generation == requestGeneration.intValue) {
                    page.value = next.copy(
                        reports = appendPublicRecords(current.reports, next.reports) { it.id },
                        actions = appendPublicRecords(current.actions, next.actions) { it.id },
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not shown as unavailable.
                throw e
            } catch (_: Exception) {
                if (generation == requestGeneration.intValue) unavailable.value = true
            } finally {
                if (generation == requestGeneration.intValue) loading.value = false
            }
        }
    }

    LaunchedEffect(kind, query, barangay, active, retry.intValue) {
        // Incremented even when inactive, so an earlier loadMore still in flight is discarded.
        val generation = ++requestGeneration.intValue
        if (!active) return@LaunchedEffect
        loading.value = true
        unavailable.value = false
        try {
            // Debounces typed queries; a new keystroke restarts the effect and cancels this wait.
            if (query.isNotBlank()) delay(350)
            val loaded = client.publicRecords(kind, query.take(120), barangay = barangay)
            if (generation == requestGeneration.intValue) page.value = loaded
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (generation == requestGeneration.intValue) unavailable.value = true
        } finally {
            if (generation == requestGeneration.intValue) loading.value = false
        }
    }

    // The retry callback increments the counter, which restarts the effect.
    return PublicRecordFeedState(page.value, loading.value, unavailable.value, ::loadMore) { retry.intValue++ }
}
