/*
 * Packages the citizen app's screen-opening step as a (String) -> Unit callback. The constructor
 * captures the dashboard, the saved scroll and query maps, a coroutine scope, the content scroll
 * state and the navigation-related state holders, and each call forwards them with the requested
 * screen name to citizenAppOpenScreen.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CitizenOpenScreenAction(
    private val dashboard: Dashboard?,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScope: CoroutineScope,
    private val requestedCategory: MutableState<String?>,
    private val openServiceRequestForm: MutableState<Boolean>,
    private val tab: String,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>,
    private val cityGuideInitialModule: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(screen: String) {
        // The screen name goes last, after every captured value. The class keeps only the
        // references it was built with, so any change lands in the shared maps and MutableState
        // holders.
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
