/*
 * Wraps citizenAppOpenScreen as a function object taking one argument. The dashboard, tab, scroll,
 * coroutine scope, saved maps and state holders are captured at construction, and only the target
 * screen is supplied per call.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CitizenAppOpenScreen3(
    private val dashboard: Dashboard,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScope: CoroutineScope,
    private val requestedCategory: MutableState<String?>,
    private val openServiceRequestForm: MutableState<Boolean>,
    private val tab: String,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val cityGuideInitialModule: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(screen: String) {
        // The caller's screen goes last, after the eleven captured values. The maps and
        // MutableState holders are passed by reference, so any change citizenAppOpenScreen makes
        // to them is visible outside this object.
        citizenAppOpenScreen(
            dashboard,
            savedScrolls,
            contentScope,
            requestedCategory,
            openServiceRequestForm,
            tab,
            contentScroll,
            savedQueries,
            searchQuery,
            navigationStack,
            cityGuideInitialModule,
            screen
        )
    }
}
