/*
 * Wraps citizenAppGoBack as a function object with no arguments, whose tab, saved maps, scroll and
 * state holders are fixed when it is built.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class CitizenAppGoBack30(
    private val tab: String,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val notificationFocus: MutableState<CitizenNotification?>,
    private val focusedRequestReference: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so this order must match citizenAppGoBack's parameters. The
        // maps and MutableState holders are shared references, so whatever it writes to them is
        // seen by every other holder.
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
