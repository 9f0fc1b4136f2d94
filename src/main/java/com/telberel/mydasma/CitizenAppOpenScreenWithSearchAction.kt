/*
 * Gathers the state needed to open a screen with a search into a callback that takes two strings.
 * On each call, the caller's screen and query are placed after the eleven captured values and
 * passed to citizenAppOpenScreenWithSearch.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CitizenAppOpenScreenWithSearchAction(
    private val savedQueries: MutableMap<String, String>,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScope: CoroutineScope,
    private val dashboard: Dashboard?,
    private val requestedCategory: MutableState<String?>,
    private val openServiceRequestForm: MutableState<Boolean>,
    private val tab: String,
    private val contentScroll: ScrollState,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val cityGuideInitialModule: MutableState<String?>,
) : (String, String) -> Unit {

    override fun invoke(screen: String, query: String) {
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
            query,
        )
    }
}
