/*
 * Adapts guestCitizenAppOpenScreen to a one-argument callback. The coroutine scope, scroll state,
 * tab, and the shared maps and states are captured once, and each call adds only the screen name.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callable reference to guestCitizenAppOpenScreen.
internal class OpenScreenRef6(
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
     * Every call receives the same captured objects, so successive calls act on one scroll state
     * and one navigation stack.
     */
    override fun invoke(screen: String) = guestCitizenAppOpenScreen(
        onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery, cityGuideInitialModule, navigationStack, screen
    )
}
