/*
 * Bundles nine captured values into a (String, String) -> Unit, so callers supply only a screen
 * and a query for guestCitizenAppOpenScreenWithSearch. The two maps and three states are shared by
 * reference with whoever built this object.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callable reference to guestCitizenAppOpenScreenWithSearch.
internal class GuestCitizenAppOpenScreenWithSearchAction(
    private val savedQueries: MutableMap<String, String>,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScope: CoroutineScope,
    private val onRequireAuth: (String, Boolean) -> Unit,
    private val tab: String,
    private val contentScroll: ScrollState,
    private val searchQuery: MutableState<String>,
    private val cityGuideInitialModule: MutableState<String?>,
    private val navigationStack: MutableState<List<String>>
) : (String, String) -> Unit {
    /**
     * Screen and query go last, in that order; both are String, so swapping them would still
     * compile.
     */
    override fun invoke(screen: String, query: String) = guestCitizenAppOpenScreenWithSearch(
        savedQueries, savedScrolls, contentScope, onRequireAuth, tab, contentScroll, searchQuery, cityGuideInitialModule, navigationStack, screen, query
    )
}
