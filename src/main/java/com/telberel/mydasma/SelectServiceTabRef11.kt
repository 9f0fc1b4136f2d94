/*
 * Bundles six captured values into a (CitizenServiceTab) -> Unit, so callers pass only the chosen
 * tab to guestCitizenAppSelectServiceTab.
 */
package com.telberel.mydasma

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

// Callable reference to guestCitizenAppSelectServiceTab.
internal class SelectServiceTabRef11(
    private val tab: String,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val navigationStack: MutableState<List<String>>
) : (CitizenServiceTab) -> Unit {
    /**
     * Two tab values reach the call: first the fixed tab string from construction, then
     * selectedTab, which is given on each call.
     */
    override fun invoke(selectedTab: CitizenServiceTab) = guestCitizenAppSelectServiceTab(
        tab, savedScrolls, contentScroll, savedQueries, searchQuery, navigationStack, selectedTab
    )
}
