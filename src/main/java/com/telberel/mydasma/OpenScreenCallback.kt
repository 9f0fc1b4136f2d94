/*
 * Packages screen navigation as a function object that takes a screen name. A caller can hand over
 * this single callback, which carries the saved scroll positions, saved queries, search text, the
 * city guide's initial module and the navigation stack into the shared open-screen routine with
 * each call.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class OpenScreenCallback(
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
    override fun invoke(screen: String) {
        guestCitizenAppOpenScreen(onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery, cityGuideInitialModule, navigationStack, screen)
    }
}
