/*
 * Keeps the selected complaint evidence for a draft across recomposition by pairing a local
 * Compose state with a store held in a view model. The local state is seeded from the store when
 * the key and version match, and from restored otherwise. The returned state writes to both on
 * every set.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

@Composable
fun rememberTransientCitizenEvidence(
    context: Context,
    accountDraftKey: String,
    contextVersion: String,
    restored: () -> List<ComplaintEvidence>,
) : MutableState<List<ComplaintEvidence>> {
    // model is null when captureHostActivity returns null or something that is not a
    // ViewModelStoreOwner, and every store call below is then skipped.
    val model = remember(context) {
        context.captureHostActivity()
            ?.let { it as? ViewModelStoreOwner }
            ?.let { ViewModelProvider(it)[TransientCitizenEvidenceViewModel::class.java] }
    }
    // A new key or version rebuilds the state, and restored is called only on a store miss.
    val local = remember(accountDraftKey, contextVersion) {
        mutableStateOf(
            model?.selections?.read(accountDraftKey, contextVersion)
                ?: restored()
        )
    }
    // Every write also goes to the view-model store so the selection outlives recomposition.
    val state = remember(local, model, accountDraftKey, contextVersion) {
        object : MutableState<List<ComplaintEvidence>> {
            override var value
                get() = local.value
                set(value) {
                    model?.selections?.put(accountDraftKey, contextVersion, value)
                    local.value = value
                }

            override fun component1(): List<ComplaintEvidence> = value

            override fun component2(): (List<ComplaintEvidence>) -> Unit = { value = it }
        }
    }
    SideEffect {
        model?.selections?.put(accountDraftKey, contextVersion, state.value)
    }
    // Removes the draft's whole entry, whatever version it was saved under.
    val clear = remember(model, accountDraftKey) {
        {
            model?.selections?.clear(accountDraftKey)
            Unit
        }
    }
    CaptureRetentionEffect(context, accountDraftKey, onDiscard = clear)
    return state
}
