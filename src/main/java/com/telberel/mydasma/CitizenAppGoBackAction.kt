/*
 * Bundles the state needed for a back step into one object that works as a no-argument callback.
 * Each call hands every held value, unchanged, to citizenAppGoBack.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal class CitizenAppGoBackAction(
    private val tab: String,
    private val savedScrolls: Map<String, Int>,
    private val contentScroll: ScrollState,
    private val savedQueries: Map<String, String>,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val notificationFocus: MutableState<CitizenNotification?>,
    private val focusedRequestReference: MutableState<String?>,
) : () -> Unit {

    override fun invoke() = citizenAppGoBack(
        tab,
        savedScrolls,
        contentScroll,
        savedQueries,
        searchQuery,
        navigationStack,
        notificationFocus,
        focusedRequestReference,
    )
}
