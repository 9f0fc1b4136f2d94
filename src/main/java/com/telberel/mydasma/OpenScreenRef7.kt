package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callable reference to guestCitizenAppOpenScreen.
internal class OpenScreenRef7(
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
     * Nothing is checked here, so an empty or unknown screen string goes straight to
     * guestCitizenAppOpenScreen, which alone decides how it is handled.
     */
    override fun invoke(screen: String) = guestCitizenAppOpenScreen(
        onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery, cityGuideInitialModule, navigationStack, screen
    )
}
