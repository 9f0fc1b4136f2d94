/*
 * Turns citizenAppSelectServiceTab into a (CitizenServiceTab) -> Unit callback. The constructor
 * captures the current tab, the dashboard, the scroll and query maps, an Android Context, a
 * coroutine scope and the state holders for notifications, the service request form, portal
 * opening and navigation. Each invocation forwards all of them plus the chosen service tab.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectServiceTabAction(
    private val tab: String,
    private val dashboard: Dashboard?,
    private val savedScrolls: MutableMap<String, Int>,
    private val contentScroll: ScrollState,
    private val savedQueries: MutableMap<String, String>,
    private val searchQuery: MutableState<String>,
    private val notificationPanelOpen: MutableState<Boolean>,
    private val notificationFocus: MutableState<CitizenNotification?>,
    private val focusedRequestReference: MutableState<String?>,
    private val openServiceRequestForm: MutableState<Boolean>,
    private val context: Context,
    private val portalOpening: MutableState<Boolean>,
    private val portalIssue: MutableState<String?>,
    private val contentScope: CoroutineScope,
    private val requestedCategory: MutableState<String?>,
    private val navigationStack: MutableState<List<String>>,
    private val cityGuideInitialModule: MutableState<String?>
) : (CitizenServiceTab) -> Unit {
    override fun invoke(serviceTab: CitizenServiceTab) {
        // Seventeen captured values come before the selected tab, in the function's parameter
        // order. dashboard may be null and is passed through as is. tab is fixed when the action
        // is built, unlike the MutableState fields, which share changes through their holders.
        citizenAppSelectServiceTab(
            tab,
            dashboard,
            savedScrolls,
            contentScroll,
            savedQueries,
            searchQuery,
            notificationPanelOpen,
            notificationFocus,
            focusedRequestReference,
            openServiceRequestForm,
            context,
            portalOpening,
            portalIssue,
            contentScope,
            requestedCategory,
            navigationStack,
            cityGuideInitialModule,
            serviceTab
        )
    }
}
