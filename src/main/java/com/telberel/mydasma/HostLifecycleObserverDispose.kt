/*
 * Ends a disposable effect by removing the given observer from the host lifecycle, so it stops
 * receiving lifecycle events.
 */
package com.telberel.mydasma

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class HostLifecycleObserverDispose(private val hostLifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() = hostLifecycle.removeObserver(observer) }
