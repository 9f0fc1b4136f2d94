/*
 * Keeps FLAG_SECURE set on an activity window while any sensitive Compose screen is shown on it.
 * CitizenSensitiveScreen finds the hosting Activity and calls enter when it enters composition and
 * leave when it is disposed. CitizenScreenPrivacy keeps a shared per-window count of these calls.
 */
package com.telberel.mydasma

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap
import kotlin.ranges.coerceAtLeast

object CitizenScreenPrivacy {
    /**
     * Weak keys let the entry for a discarded window be garbage-collected.
     */
    private val owners = WeakHashMap<Window, Int>()

    fun enter(window: Window) {
        owners[window] = (owners[window] ?: 0) + 1
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun leave(window: Window, foreground: Boolean) {
        // Clamped at zero so an unmatched leave cannot go negative; a count of 1 drops to 0 and
        // removes the entry.
        val nextCount = ((owners[window] ?: 0) - 1).coerceAtLeast(0)
        if (nextCount == 0) {
            owners.remove(window)
        } else {
            owners[window] = nextCount
        }
        apply(window, foreground)
    }

    // The secure flag is only lifted while in the foreground with no sensitive screen left on the window.
    fun apply(window: Window, foreground: Boolean) {
        val hasActiveOwner = (owners[window] ?: 0) > 0
        if (foreground && !hasActiveOwner) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

@Composable
fun CitizenSensitiveScreen() {
    val context = LocalContext.current
    var current: Context = context
    while (current is ContextWrapper && current !is Activity) {
        current = current.baseContext
    }
    // Without an Activity the screen returns and sets no flag.
    val activity = current as? Activity ?: return
    DisposableEffect(activity.window) {
        CitizenScreenPrivacy.enter(activity.window)
        onDispose {
            // An activity that is not a LifecycleOwner counts as background, which keeps the flag
            // set.
            val foreground = (activity as? LifecycleOwner)
                ?.lifecycle
                ?.currentState
                ?.isAtLeast(Lifecycle.State.RESUMED) == true
            CitizenScreenPrivacy.leave(activity.window, foreground)
        }
    }
}
