/*
 * Runs a discard callback when the effect is disposed, except when the host activity reports a
 * configuration change. The lookup walks ContextWrapper base contexts and stops on a
 * self-reference. When no activity is found, disposal counts as a real discard. The callback is
 * read at disposal, so its latest version runs.
 */
package com.telberel.mydasma

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

internal fun Context.captureHostActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext.takeIf { it !== current } ?: break
    }
    return current as? Activity
}

@Composable
fun CaptureRetentionEffect(
    context: Context,
    key: Any? = Unit,
    onDiscard: () -> Unit
) {
    val currentOnDiscard = rememberUpdatedState(onDiscard)
    DisposableEffect(context, key) {
        onDispose {
            val host = context.captureHostActivity()
            val changingConfigurations = host?.isChangingConfigurations == true
            if (CaptureLifecyclePolicy.deleteOnDisposal(changingConfigurations)) {
                currentOnDiscard.value()
            }
        }
    }
}
