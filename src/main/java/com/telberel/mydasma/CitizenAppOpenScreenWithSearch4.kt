/*
 * Wraps citizenAppOpenScreenWithSearch as a function object taking two arguments. It fixes the
 * shared navigation, search and scroll state at construction and takes the screen and query on
 * each call.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CitizenAppOpenScreenWithSearch4(
    private val savedQueries: MutableMap<String, String>,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScope: CoroutineScope,
    private val dashboard: Dashboard,
    private val requestedCategory: MutableState<String?>,
    private val openServiceRequestForm: MutableState<Boolean>,
    private val tab: String,
    private val contentScroll: ScrollState,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val cityGuideInitialModule: MutableState<String?>,
) : (String, String) -> Unit {
    /**
     * screen and query are both String, so swapping them at a call site compiles but passes each
     * value into the other's slot.
     */
    override fun invoke(screen: String, query: String) {
        // The captured values go first, in declared order, then screen, then query. This order
        // must match the callee's parameter list.
        citizenAppOpenScreenWithSearch(
            savedQueries,
            savedScrolls,
            contentScope,
            dashboard,
            requestedCategory,
            openServiceRequestForm,
            tab,
            contentScroll,
            searchQuery,
            navigationStack,
            cityGuideInitialModule,
            screen,
            query
        )
    }
}
