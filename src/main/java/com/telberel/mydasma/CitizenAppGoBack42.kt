/*
 * Turns citizenAppGoBack into a callback with no arguments, with the current tab and the shared
 * navigation, search, scroll and focus state bound at construction.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class CitizenAppGoBack42(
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
        // The eight values go in declared order. Because the maps and states are passed by
        // reference, the effects of going back land in the same holders the rest of the screen
        // reads.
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
