/*
 * Gives citizenAppGoBack the shape of a () -> Unit. The tab string and the shared maps and state
 * holders are fixed when the object is built and forwarded unchanged on each invocation.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class GoBackAction3(
    private val tab: String,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val notificationFocus: MutableState<CitizenNotification?>,
    private val focusedRequestReference: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The tab is a plain String, so it stays the value seen at construction while the
        // MutableState holders share later changes.
        citizenAppGoBack(
            tab,
            savedScrolls,
            contentScroll,
            savedQueries,
            searchQuery,
            navigationStack,
            notificationFocus,
            focusedRequestReference
        )
    }
}
