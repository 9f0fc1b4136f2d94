/*
 * Saves one form's text values as a checkpoint through the encrypted draft store. The session
 * identity, owner, UI epoch and checkpoint generation are captured once per key. A debounced
 * effect saves 350 ms after values or eligibility change, and a lifecycle observer saves on
 * ON_STOP and again on disposal. Each save re-reads the latest lambdas and writes only if the
 * session still has the captured identity and account and the store accepts the generation and
 * epoch.
 */
package com.telberel.mydasma

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/**
 * Checkpoints one form's values shortly after they change, when the activity stops and on disposal,
 * only while enabled and only under the account and session identity captured on composition.
 */
@Composable
internal fun CitizenTextDraftCheckpoint(
    store: EncryptedFormDraftStore,
    key: String,
    values: () -> Map<String, String>,
    enabled: () -> Boolean
) {
    val context = LocalContext.current
    val sessionStore = remember(context) { SecureSessionStore(context) }
    val sessionIdentity = remember(key) { sessionStore.sessionIdentity() }
    val owner = remember(key) { sessionStore.sessionAccountId() }
    // Captured per key so that a later retirement or scope change makes these values stale, and
    // the store's current-check then refuses the write.
    val uiScopeEpoch = remember(key) { store.uiScopeEpoch() }
    val checkpointGeneration = remember(key) { store.checkpointGeneration(key) }
    // These let the observer and the dispose callback call the newest lambdas without restarting
    // the DisposableEffect.
    val latestValues = rememberUpdatedState(values)
    val latestEnabled = rememberUpdatedState(enabled)
    // These are read during composition, so any change restarts the LaunchedEffect and cancels a
    // pending delay.
    val boundedValues = values()
    val durableEligibility = enabled()

    fun flushIfLive() {
        flush(
            owner = owner,
            latestEnabled = latestEnabled,
            sessionStore = sessionStore,
            identity = sessionIdentity,
            formStore = store,
            key = key,
            generation = checkpointGeneration,
            epoch = uiScopeEpoch,
            latestValues = latestValues
        )
    }

    LaunchedEffect(boundedValues, durableEligibility) {
        if (durableEligibility) {
            // For example, keystrokes 100 ms apart keep cancelling the wait, so only one save
            // runs, 350 ms after the last change.
            delay(350L)
            flushIfLive()
        }
    }

    DisposableEffect(context, key, sessionIdentity) {
        val activity = context as? ComponentActivity
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) flushIfLive()
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
            // Runs after the observer is removed so the final values are saved when the form
            // leaves composition.
            flushIfLive()
        }
    }
}

private fun flush(
    owner: Long?,
    latestEnabled: State<() -> Boolean>,
    sessionStore: SecureSessionStore,
    identity: String?,
    formStore: EncryptedFormDraftStore,
    key: String,
    generation: Long,
    epoch: String,
    latestValues: State<() -> Map<String, String>>
) {
        if (!latestEnabled.value() || owner == null || owner <= 0L) return
        // A failing save is swallowed here, so it cannot throw out of a lifecycle callback or
        // dispose.
        runCatching {
            sessionStore.withSessionIdentity(identity) {
                val currentOwner = sessionStore.sessionAccountId()
                // The account changed since composition, so the draft is not written under a
                // different owner.
                if (currentOwner != owner) return@withSessionIdentity
                formStore.saveCheckpointIfCurrent(
                    key,
                    latestValues.value(),
                    generation,
                    epoch
                )
            }
        }
}
