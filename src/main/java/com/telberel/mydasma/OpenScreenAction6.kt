/*
 * A one-string callback that holds the dashboard, the saved maps, the coroutine scope, the scroll
 * state and the screen states. Invoking it forwards all of them, plus the destination as the last
 * argument, to citizenAppOpenScreen.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenScreenAction6(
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

    /**
     * The block body returns Unit, so nothing from citizenAppOpenScreen reaches the caller.
     */
    override fun invoke(destination: String) {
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
            destination,
        )
    }
}
