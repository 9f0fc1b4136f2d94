/*
 * Turns citizenAppResetContentScroll into a no-argument callback, holding the coroutine scope and
 * scroll state it forwards on each call.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

private class ResetContentScrollAction2(
    private val contentScope: CoroutineScope,
    private val contentScroll: ScrollState
) : () -> Unit {
    override fun invoke() = citizenAppResetContentScroll(contentScope, contentScroll)
}
