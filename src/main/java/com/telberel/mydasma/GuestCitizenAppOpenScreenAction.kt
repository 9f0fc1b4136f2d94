/*
 * Bundles nine values captured at construction into a (String) -> Unit, so callers pass only a
 * screen name to guestCitizenAppOpenScreen. The maps and states are kept by reference, so any
 * change made through them reaches every other holder of the same objects.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callable reference to guestCitizenAppOpenScreen.
internal class GuestCitizenAppOpenScreenAction(
    private val onRequireAuth: (String, Boolean) -> Unit,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScope: CoroutineScope,
    private val tab: String,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val cityGuideInitialModule: MutableState<String?>,
    private val navigationStack: MutableState<List<String>>
) : (String) -> Unit {
    /**
     * The tab string is fixed when this object is built; only screen varies from call to call.
     */
    override fun invoke(screen: String) = guestCitizenAppOpenScreen(
        onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery, cityGuideInitialModule, navigationStack, screen
    )
}
