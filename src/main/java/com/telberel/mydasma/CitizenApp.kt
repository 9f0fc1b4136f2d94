/*
 * Runs the signed-in citizen app as one composable shell over a stack of route strings, whose last
 * entry picks the screen drawn inside a single scrolling column. citizenAppOpenScreen,
 * citizenAppGoBack and citizenAppSelectServiceTab change that stack and the shared search holder,
 * saving each covered screen's scroll offset and search text in plain maps keyed by route. The
 * composable builds its actions from its remembered holders and the current top route, then hands
 * them to the header, the bottom bar and each screen. Launch effects open a pending guest
 * destination once, follow notification launch targets and open resident setup automatically when
 * the profile needs it.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in app: one screen at a time by route, on a back stack that starts at Home, with the
 * service tabs along the bottom. A destination a guest asked for before signing in opens first.
 */
@Composable
internal fun CitizenApp(
    dashboard: Dashboard?,
    isDashboardLoading: Boolean,
    isDashboardRequestInFlight: Boolean,
    dashboardLoadIssue: String?,
    lastDashboardSyncAtMillis: Long?,
    dashboardFromSavedCopy: Boolean,
    isResendingVerification: Boolean,
    launchTarget: NotificationLaunchTarget?,
    documentGateway: DocumentClearanceGateway,
    pendingGuestDestination: MutableState<String?>,
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    residentSetup: ResidentSetupActions,
    onRetrySync: () -> Unit,
    onResendVerification: () -> Unit,
    cityPortalFeed: CityPortalFeed?,
    api: ApiClient,
    accessToken: String,
    onSignOut: () -> Unit,
    requests: CitizenRequestsGateway,
    // The account screen works on the root's session and holders, so the root builds it.
    accountScreen: @Composable (onRetrySync: () -> Unit, onResendVerification: () -> Unit, onSignOut: () -> Unit) -> Unit =
        { _, _, _ -> },
    onCreateComplaint: (NewComplaint, (CitizenCreateOutcome) -> Unit) -> Unit,
    onSubmitServiceRequest: (NewServiceRequest, (CitizenCreateOutcome) -> Unit) -> Unit,
    serviceAppointments: ServiceRequestAppointmentGateway,
    onMarkNotificationsRead: (List<String>) -> Unit = {}
) {
    // Passed to the tab and portal actions, which need an Android context to open the resident
    // portal.
    val context = LocalContext.current
    // Never empty: a pop needs at least two entries and the service tab swap removes two entries
    // only right after a push. Opening Home resets the stack to ["Home"].
    val navigationStack = remember { mutableStateOf(listOf("Home")) }
    // A plain map rather than Compose state: writing to it causes no recomposition. It is only
    // read when the top route changes.
    val savedScrolls = remember { mutableMapOf<String, Int>() }
    val savedQueries = remember { mutableMapOf<String, String>() }
    // One search holder shared by every screen; navigation swaps its text in and out through
    // savedQueries.
    val searchQuery = remember { mutableStateOf("") }
    // Set when a "City Guide:<module>" route is opened and read by the City Guide screen as its
    // starting module.
    val cityGuideInitialModule = remember { mutableStateOf<String?>(null) }
    val requestedCategory = remember { mutableStateOf<String?>(null) }
    val openServiceRequestForm = remember { mutableStateOf(false) }
    val notificationPanelOpen = remember { mutableStateOf(false) }
    val notificationFocus = remember { mutableStateOf<CitizenNotification?>(null) }
    val focusedRequestReference = remember { mutableStateOf<String?>(null) }
    val portalOpening = remember { mutableStateOf(false) }
    val portalIssue = remember { mutableStateOf<String?>(null) }
    // A single scroll state serves every screen, so per-screen positions survive only through
    // savedScrolls.
    val contentScroll = rememberScrollState()
    val contentScope = rememberCoroutineScope()
    // Read again on each recomposition. Every action below captures this string, so an action
    // built for an earlier top route still holds that route.
    val tab = navigationStack.value.last()
    // Rebuilt on every composition with the current tab and holders, so it acts relative to the
    // screen showing when it was made.
    val openScreen = CitizenOpenScreenAction(
        dashboard, savedScrolls, contentScope, requestedCategory, openServiceRequestForm, tab, contentScroll,
        savedQueries, searchQuery, navigationStack, cityGuideInitialModule
    )
    val openScreenWithSearch = CitizenAppOpenScreenWithSearchAction(
        savedQueries = savedQueries, savedScrolls = savedScrolls, contentScope = contentScope, dashboard = dashboard,
        requestedCategory = requestedCategory, openServiceRequestForm = openServiceRequestForm, tab = tab,
        contentScroll = contentScroll, searchQuery = searchQuery, navigationStack = navigationStack,
        cityGuideInitialModule = cityGuideInitialModule
    )
    val selectServiceTab = SelectServiceTabAction(
        tab, dashboard, savedScrolls, contentScroll, savedQueries, searchQuery, notificationPanelOpen,
        notificationFocus, focusedRequestReference, openServiceRequestForm, context, portalOpening, portalIssue,
        contentScope, requestedCategory, navigationStack, cityGuideInitialModule
    )
    val goBack = CitizenAppGoBackAction(
        tab, savedScrolls, contentScroll, savedQueries, searchQuery, navigationStack, notificationFocus,
        focusedRequestReference
    )
    val resetContentScroll = ResetContentScrollAction(contentScope, contentScroll)
    val openResidentPortal = OpenResidentPortalAction(context, portalOpening, portalIssue)

    // Keyed on Unit, so it runs once when the app enters composition, while Home is on top.
    // Clearing the destination afterwards stops it from opening again. It also stops the resident
    // setup check below from treating a guest destination as still pending.
    LaunchedEffect(Unit) {
        pendingGuestDestination.value?.let(openScreen)
        pendingGuestDestination.value = null
    }
    // A tapped notification, from the panel or the system tray, opens the screen it names.
    val openNotificationTarget = { destination: String, reference: String ->
        when (val route = notificationLaunchRoute(destination)) {
            "notifications" -> notificationPanelOpen.value = true
            // The focus is set after selectServiceTab because that call clears
            // focusedRequestReference first. A blank reference becomes null, so the Requests list
            // opens without a focused detail.
            CitizenServiceTab.REQUESTS.route -> {
                selectServiceTab(CitizenServiceTab.REQUESTS)
                focusedRequestReference.value = reference.trim().ifBlank { null }
            }
            else -> {
                // The panel is closed before opening, because while it is open it takes the place
                // of the screen content.
                notificationPanelOpen.value = false
                notificationFocus.value = null
                openScreen(route)
            }
        }
    }
    // Rekeyed on each new launch target. A null target does nothing, and so does an unchanged one
    // after its first run.
    LaunchedEffect(launchTarget) {
        val target = launchTarget ?: return@LaunchedEffect
        openNotificationTarget(target.destination, target.reference)
        // The account's own notification was seen by opening it.
        if (WorkflowPushPolicy.acceptsKey(target.notificationKey)) onMarkNotificationsRead(listOf(target.notificationKey))
    }
    // A profile that still needs the citizen's details opens resident setup once per stage, from Home.
    val lastAutomaticResidentStage = remember { mutableStateOf("") }
    // Runs again whenever the profile stage or the top route changes. With no dashboard, or with
    // no resident request access, it returns at once.
    LaunchedEffect(dashboard?.profileSetup?.stage, tab) {
        val access = dashboard?.residentRequestAccess() ?: return@LaunchedEffect
        val stage = dashboard.profileSetup.stage
        if (shouldAutomaticallyOpenResidentSetup(
                access == ResidentRequestAccess.COMPLETE_PROFILE || access == ResidentRequestAccess.UPDATE_PROFILE,
                stage, lastAutomaticResidentStage.value, navigationStack.value.last(), pendingGuestDestination.value != null
            )
        ) {
            // The stage is recorded before opening, and the next run passes it back as the last
            // automatic stage.
            lastAutomaticResidentStage.value = stage
            openScreen("resident_setup")
        }
    }
    // Each screen comes back where it was left; a screen never shown starts at the top.
    LaunchedEffect(tab) { contentScroll.scrollTo(savedScrolls[tab] ?: 0) }
    // Enabled whenever goBack has something to close: a notification detail, a request detail or a
    // screen above Home. On Home with nothing focused it is off, so back falls through to the next
    // handler.
    BackHandler(
        enabled = navigationStack.value.size > 1 || notificationFocus.value != null ||
            focusedRequestReference.value != null,
        onBack = goBack
    )
    // Registered after the handler above, so the dispatcher calls this one first while both are
    // enabled. With the panel open and no detail in focus, back closes the panel and leaves the
    // stack as it is. With a detail in focus, this handler is off and goBack clears the focus
    // first.
    BackHandler(enabled = notificationPanelOpen.value && notificationFocus.value == null) { notificationPanelOpen.value = false }

    Scaffold(
        topBar = {
            CityPortalHomeHeader(
                isDark = isDark,
                unreadCount = dashboard?.notifications.orEmpty().count { !it.isRead },
                onToggleTheme = onToggleTheme,
                onNotifications = { notificationPanelOpen.value = true },
                onMenuNavigate = openScreen,
                onOpenForms = { selectServiceTab(CitizenServiceTab.REQUESTS) }
            )
        },
        bottomBar = {
            NavigationBar {
                // Tapping Home while on Home scrolls to the top. From any other screen,
                // openScreen("Home") discards the whole stack down to ["Home"].
                NavigationBarItem(
                    selected = tab == "Home",
                    onClick = { if (tab == "Home") resetContentScroll() else openScreen("Home") },
                    icon = { Icon(Icons.Filled.Home, null) },
                    label = { Text(citizenUiText("Home", "Home")) }
                )
                // The icon when is an expression and must cover every entry, so a new
                // CitizenServiceTab will not compile until it has an icon.
                CitizenServiceTab.entries.forEach { serviceTab ->
                    NavigationBarItem(
                        selected = tab == serviceTab.route,
                        onClick = { selectServiceTab(serviceTab) },
                        icon = {
                            Icon(
                                when (serviceTab) {
                                    // The routes of these three entries are the ones that
                                    // citizenAppSelectServiceTab treats as sibling tabs.
                                    CitizenServiceTab.SERVICE -> Icons.Filled.Description
                                    CitizenServiceTab.COMPLAINT -> Icons.Filled.Report
                                    CitizenServiceTab.REQUESTS -> Icons.Filled.Article
                                },
                                null
                            )
                        },
                        label = { Text(citizenFormLabel(serviceTab.label)) },
                        modifier = Modifier.semantics { contentDescription = serviceTab.spokenLabel }
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(contentScroll)
                .padding(16.dp)
        ) {
            // Drawn above everything in the column, including the notification panel.
            ResidentPortalNotice(dashboard?.profileSetup, portalOpening.value, portalIssue.value, openResidentPortal)
            // While the panel is open it replaces the routed screen, but the route stays on top of
            // the stack and the bottom bar still shows it as selected.
            if (notificationPanelOpen.value) CitizenNotificationsPanel(
                dashboard = dashboard,
                dashboardFromSavedCopy = dashboardFromSavedCopy,
                notificationFocus = notificationFocus,
                onMarkRead = onMarkNotificationsRead,
                onOpenDestination = openNotificationTarget,
                onClose = { notificationPanelOpen.value = false; notificationFocus.value = null }
            ) else when (tab) {
                "Home" -> CitizenHome(
                    dashboard = dashboard,
                    isDashboardLoading = isDashboardLoading,
                    isDashboardRequestInFlight = isDashboardRequestInFlight,
                    dashboardLoadIssue = dashboardLoadIssue,
                    lastDashboardSyncAtMillis = lastDashboardSyncAtMillis,
                    dashboardFromSavedCopy = dashboardFromSavedCopy,
                    isResendingVerification = isResendingVerification,
                    onOpen = openScreen,
                    onSearch = openScreenWithSearch,
                    onOpenRequest = { reference ->
                        selectServiceTab(CitizenServiceTab.REQUESTS)
                        focusedRequestReference.value = reference
                    },
                    onRetrySync = onRetrySync,
                    onResendVerification = onResendVerification,
                    onSignOut = onSignOut
                )
                "resident_setup" -> CompleteResidentProfileScreen(
                    dashboard, residentSetup.gateway, residentSetup::submitProfile, residentSetup::submitCorrection,
                    onDraftChanged = onRetrySync, onBack = goBack
                )
                "Document request" -> DocumentClearanceFlow(
                    dashboard = dashboard,
                    gateway = documentGateway,
                    onViewRequests = { selectServiceTab(CitizenServiceTab.REQUESTS) }
                )
                "Complaint" -> ComplaintScreen(dashboard, onCreateComplaint, openScreen)
                "Services" -> ServicesScreen(
                    dashboard, requestedCategory, openServiceRequestForm, onSubmitServiceRequest, serviceAppointments, openScreen
                )
                "Account" -> accountScreen(onRetrySync, onResendVerification, onSignOut)
                "Requests" -> CitizenRequestsScreen(dashboard, requests, focusedRequestReference) { request ->
                    DocumentRequestCards(request, documentGateway) { requests.reload(request.reference) {} }
                }
                in CitizenNewsRoutes -> CitizenNewsScreen(tab, dashboard, cityPortalFeed, searchQuery, openScreen)
                "City Guide" -> CityGuideScreen(cityPortalFeed, dashboard, cityGuideInitialModule.value, searchQuery, openScreen)
                "Emergency" -> CitizenEmergencyScreen(dashboard?.hotlines.orEmpty(), isDashboardLoading)
                "Ask AI" -> CitizenAiAssistantEntry(api, accessToken, openScreen)
            }
            // The signed-in home ends with the city's highlights and explore cards, as the guest home does.
            if (tab == "Home") {
                // Drawn after the routed content, inside the same scrolling column.
                MynagaHomeHighlights(HomeCityHighlights, openScreen)
                CityPortalHomeExplore(cityPortalFeed, openScreen)
            }
        }
    }
}

/**
 * Opens a screen on top of the current one, keeping the current one's scroll and search text for
 * the way back. "City Guide:<module>" opens the City Guide on that module; the services open on
 * their categories, not on a form left open earlier.
 */
internal fun citizenAppOpenScreen(
    dashboard: Dashboard?,
    savedScrolls: MutableMap<String, Int>,
    contentScope: CoroutineScope,
    requestedCategory: MutableState<String?>,
    openServiceRequestForm: MutableState<Boolean>,
    tab: String,
    contentScroll: ScrollState,
    savedQueries: MutableMap<String, String>,
    searchQuery: MutableState<String>,
    navigationStack: MutableState<List<String>>,
    cityGuideInitialModule: MutableState<String?>,
    screen: String
) {
    // A blank screen name changes nothing: neither the stack, nor the saved state, nor the scroll.
    if (screen.isBlank()) return
    // Example: "City Guide:Parks" gives route "City Guide" and detail "Parks". Plain "City Guide"
    // equals its route, so the detail is "" and the module becomes null.
    val route = citizenRoute(screen)
    val detail = if (route == screen) "" else screen.substringAfter(':')
    // These resets run before the same-route check, so asking for the City Guide it already shows
    // still switches the module, and asking for Services again still drops a chosen category and
    // open form.
    when (route) {
        "City Guide" -> cityGuideInitialModule.value = detail.ifBlank { null }
        "Services" -> {
            requestedCategory.value = null
            openServiceRequestForm.value = false
        }
    }
    // Asking again for the screen already shown takes it back to its top.
    if (route == tab) {
        // The stack and saved state stay untouched; only the scroll animates back to the top.
        citizenAppResetContentScroll(contentScope, contentScroll)
        return
    }
    // The covered screen's place is saved under its route before the stack changes, for goBack and
    // the scroll effect to restore.
    savedScrolls[tab] = contentScroll.value
    savedQueries[tab] = searchQuery.value
    // Any other route is pushed even if it is already lower down, so the same route can appear
    // twice. Example: opening "Complaint" from [Home, Services] gives [Home, Services, Complaint],
    // and opening Home from there gives [Home].
    navigationStack.value = if (route == "Home") listOf("Home") else navigationStack.value + route
    // Only the search text is restored here. The scroll is restored by the effect keyed on tab
    // once the new top route is drawn.
    searchQuery.value = savedQueries[route].orEmpty()
}

/** Opens a screen with its search already filled in. */
internal fun citizenAppOpenScreenWithSearch(
    savedQueries: MutableMap<String, String>,
    savedScrolls: MutableMap<String, Int>,
    contentScope: CoroutineScope,
    dashboard: Dashboard?,
    requestedCategory: MutableState<String?>,
    openServiceRequestForm: MutableState<Boolean>,
    tab: String,
    contentScroll: ScrollState,
    searchQuery: MutableState<String>,
    navigationStack: MutableState<List<String>>,
    cityGuideInitialModule: MutableState<String?>,
    screen: String,
    query: String
) {
    // The stack is checked afterwards because the open may not land on the asked route; a blank
    // name, for example, changes nothing.
    citizenAppOpenScreen(
        dashboard, savedScrolls, contentScope, requestedCategory, openServiceRequestForm, tab, contentScroll,
        savedQueries, searchQuery, navigationStack, cityGuideInitialModule, screen
    )
    // The given query overrides the text that citizenAppOpenScreen restored for that route. It is
    // applied both after a push and when the route was already showing.
    if (navigationStack.value.last() == citizenRoute(screen)) searchQuery.value = query
}

/**
 * Steps back once: an open notification or request detail closes before the screen under it does.
 * The screen left behind gets its search text back; its scroll comes back as it shows.
 */
internal fun citizenAppGoBack(
    tab: String,
    savedScrolls: Map<String, Int>,
    contentScroll: ScrollState,
    savedQueries: Map<String, String>,
    searchQuery: MutableState<String>,
    navigationStack: MutableState<List<String>>,
    notificationFocus: MutableState<CitizenNotification?>,
    focusedRequestReference: MutableState<String?>
) {
    // Overlays close one per back press, notification detail before request detail, and neither
    // pops the stack.
    if (notificationFocus.value != null) {
        notificationFocus.value = null
        return
    }
    if (focusedRequestReference.value != null) {
        focusedRequestReference.value = null
        return
    }
    val stack = navigationStack.value
    // A back built for a screen no longer on top does nothing.
    if (stack.size < 2 || stack.last() != tab) return
    // Example: [Home, Services, Complaint] becomes [Home, Services], and the search text saved for
    // "Services" comes back. Nothing is saved for the screen being left.
    navigationStack.value = stack.dropLast(1)
    searchQuery.value = savedQueries[stack[stack.size - 2]].orEmpty()
}

/**
 * Switches service tab. Notifications and a focused request close first; the tabs are siblings, so
 * the new tab replaces a service tab on top of the stack instead of piling up.
 */
internal fun citizenAppSelectServiceTab(
    tab: String,
    dashboard: Dashboard?,
    savedScrolls: MutableMap<String, Int>,
    contentScroll: ScrollState,
    savedQueries: MutableMap<String, String>,
    searchQuery: MutableState<String>,
    notificationPanelOpen: MutableState<Boolean>,
    notificationFocus: MutableState<CitizenNotification?>,
    focusedRequestReference: MutableState<String?>,
    openServiceRequestForm: MutableState<Boolean>,
    context: Context,
    portalOpening: MutableState<Boolean>,
    portalIssue: MutableState<String?>,
    contentScope: CoroutineScope,
    requestedCategory: MutableState<String?>,
    navigationStack: MutableState<List<String>>,
    cityGuideInitialModule: MutableState<String?>,
    serviceTab: CitizenServiceTab
) {
    // These are cleared first, even on the portal path below, so the tab never opens behind the
    // panel or a focused detail.
    notificationPanelOpen.value = false
    notificationFocus.value = null
    focusedRequestReference.value = null
    // A resident record kept on the city portal is completed there, so the request tabs open its form.
    val portalForm = residentPortalForm(dashboard?.profileSetup)
    // While a portal form exists, every tab except Requests opens that form instead, and the stack
    // stays as it is.
    if (portalForm != null && serviceTab != CitizenServiceTab.REQUESTS) {
        return citizenAppOpenResidentPortal(context, portalOpening, portalIssue, portalForm)
    }
    // Worked out from the tab this action was built with, before the push, because only a move
    // from one service tab to a different one triggers the swap below.
    val fromServiceTab = tab != serviceTab.route && CitizenServiceTab.entries.any { it.route == tab }
    citizenAppOpenScreen(
        dashboard, savedScrolls, contentScope, requestedCategory, openServiceRequestForm, tab, contentScroll,
        savedQueries, searchQuery, navigationStack, cityGuideInitialModule, serviceTab.route
    )
    // Example: on [Home, Services], choosing Complaint pushes [Home, Services, Complaint], and the
    // swap turns it into [Home, Complaint], so going back from a tab returns to the screen under
    // the tabs.
    if (fromServiceTab) navigationStack.value = navigationStack.value.let { it.dropLast(2) + it.last() }
}

/**
 * Launches in the composition's scope and returns at once; the animation keeps running after the
 * caller has moved on.
 */
internal fun citizenAppResetContentScroll(contentScope: CoroutineScope, contentScroll: ScrollState) {
    contentScope.launch { contentScroll.animateScrollTo(0) }
}

// The City Guide is one route whatever module it opens on.
private fun citizenRoute(screen: String): String = when {
    // A prefix match, so both "City Guide" and "City Guide:<module>" share the one route and its
    // saved scroll and search text.
    screen.startsWith("City Guide") -> "City Guide"
    else -> screen
}
