/*
 * Binds a coroutine scope and a scroll state into a callback with no arguments that runs
 * citizenAppResetContentScroll with them.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

private class CitizenAppResetContentScroll29(
    private val contentScope: CoroutineScope,
    private val contentScroll: ScrollState,
) : () -> Unit {
    override fun invoke() {
        citizenAppResetContentScroll(contentScope, contentScroll)
    }
}
