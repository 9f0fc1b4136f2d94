/*
 * Wraps citizenAppSelectServiceTab as a function object taking a CitizenServiceTab. It carries
 * seventeen captured values covering navigation, search, notification, portal and scroll state,
 * plus an Android Context and a coroutine scope.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * tab is a String fixed at construction. The Context is held for as long as this object lives, so
 * keeping the object beyond its owner keeps that Context reachable.
 */
private class CitizenAppSelectServiceTab24(
    private val tab: String,
    private val dashboard: Dashboard,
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
    private val cityGuideInitialModule: MutableState<String?>,
) : (CitizenServiceTab) -> Unit {
    override fun invoke(serviceTab: CitizenServiceTab) {
        // Several parameters share a type: four are MutableState<String?> and three are
        // MutableState<Boolean>. The positional order here is therefore the only thing keeping
        // each holder in its intended slot. serviceTab is the per-call argument and goes last.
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
