/*
 * A disposable effect result whose disposal does nothing, for effects that need no cleanup.
 */
package com.telberel.mydasma

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDispose : DisposableEffectResult { override fun dispose() {} }
