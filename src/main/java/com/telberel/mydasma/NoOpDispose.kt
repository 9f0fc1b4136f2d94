package com.telberel.mydasma

import androidx.compose.runtime.DisposableEffectResult

/**
 * The effect has nothing to undo, so disposal does nothing.
 */
internal class MyDasmaRootLambda123Dispose : DisposableEffectResult { override fun dispose() {} }
