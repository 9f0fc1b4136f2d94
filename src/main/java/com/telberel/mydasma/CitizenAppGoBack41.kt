/*
 * Holds the back-navigation inputs in one callable value, so a caller can run citizenAppGoBack
 * later without passing any arguments.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * tab is a String fixed at construction, so this object never sees a later change to the caller's
 * tab. The other seven fields are shared maps and state holders.
 */
private class CitizenAppGoBack41(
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
        // Two of these values are MutableState<String?>-free but several are MutableMap and
        // MutableState, so only the positional order keeps each one in its intended slot.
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
