/*
 * Adapts citizenAppResetContentScroll into a () -> Unit by capturing the coroutine scope and the
 * content ScrollState it needs.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class ResetContentScrollAction(
    private val contentScope: CoroutineScope,
    private val contentScroll: ScrollState
) : () -> Unit {
    override fun invoke() = citizenAppResetContentScroll(contentScope, contentScroll)
}
