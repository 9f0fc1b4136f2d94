package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callable reference to guestCitizenAppOpenScreen.
internal class OpenScreenRef12(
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
     * Arguments pass by position, so their order must match the parameters of
     * guestCitizenAppOpenScreen, with the screen argument last, after every captured value.
     */
    override fun invoke(screen: String) = guestCitizenAppOpenScreen(
        onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery, cityGuideInitialModule, navigationStack, screen
    )
}
