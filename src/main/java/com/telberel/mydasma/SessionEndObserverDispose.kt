/*
 * A disposable effect result that runs the given stop-observing callback when the effect is
 * disposed.
 */
package com.telberel.mydasma

import androidx.compose.runtime.DisposableEffectResult

internal class SessionEndObserverDispose(private val stopObserving: () -> Unit) : DisposableEffectResult { override fun dispose() = stopObserving() }
