@file:JvmName("CitizenScreenPrivacyKt")

package com.telberel.mydasma

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

@Composable
fun CitizenSensitiveScreen() {
    val context = LocalContext.current
    var current: Context = context
    // Unwraps ContextWrapper layers until an Activity is found. If there is none, the screen
    // returns without securing anything.
    while (current is ContextWrapper && current !is Activity) {
        current = current.baseContext
    }
    val activity = current as? Activity ?: return
    DisposableEffect(activity.window) {
        CitizenScreenPrivacy.enter(activity.window)
        onDispose {
            // Foreground is read at dispose time. An activity that is not resumed, or is not a
            // LifecycleOwner, counts as background and keeps the flag.
            val foreground = (activity as? LifecycleOwner)
                ?.lifecycle
                ?.currentState
                ?.isAtLeast(Lifecycle.State.RESUMED) == true
            CitizenScreenPrivacy.leave(activity.window, foreground)
        }
    }
}
