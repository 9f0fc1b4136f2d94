package com.telberel.mydasma

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Routes a guest cannot open; asking for one sends the guest to sign in first. */
private val GuestAuthRoutes = setOf("Requests", "Complaint", "Document request", "Account", "Ask AI", "Services")

/**
 * The signed-out app: one screen at a time by route, on a back stack that starts at Home. Routes
 * that need an account go to onRequireAuth with the route asked for.
 */
@Composable
internal fun GuestCitizenApp(
    cityPortalFeed: CityPortalFeed?,
    publicDashboard: Dashboard?,
    launchTarget: NotificationLaunchTarget?,
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onRequireAuth: (String, Boolean) -> Unit
) {
    val navigationStack = remember { mutableStateOf(listOf("Home")) }
    val savedScrolls = remember { mutableMapOf<String, Int>() }
    val savedQueries = remember { mutableMapOf<String, String>() }
    val searchQuery = remember { mutableStateOf("") }
    val cityGuideInitialModule = remember { mutableStateOf<String?>(null) }
    val contentScroll = rememberScrollState()
    val contentScope = rememberCoroutineScope()
    val readStore = NotificationReadStore(LocalContext.current)
    val readMarks = remember { mutableStateOf(0) }
    val announcements = publicDashboard?.announcements.orEmpty()
    val unreadCount = remember(announcements, readMarks.value) { readStore.unreadCount(announcements) }
    val tab = navigationStack.value.last()
    val openScreen = GuestCitizenAppOpenScreenAction(
        onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery,
        cityGuideInitialModule, navigationStack
    )
    val openScreenWithSearch = GuestCitizenAppOpenScreenWithSearchAction(
        savedQueries, savedScrolls, contentScope, onRequireAuth, tab, contentScroll, searchQuery,
        cityGuideInitialModule, navigationStack
    )

    // A tapped public notification opens its screen; the root sends the others to sign-in.
    LaunchedEffect(launchTarget) {
        launchTarget?.destination?.takeIf(::notificationLaunchIsPublic)?.let { openScreen(notificationLaunchRoute(it)) }
    }
    // Each screen comes back where it was left; a screen never shown starts at the top.
    LaunchedEffect(tab) { contentScroll.scrollTo(savedScrolls[tab] ?: 0) }
    BackHandler(enabled = navigationStack.value.size > 1) {
        navigationStack.value = navigationStack.value.dropLast(1)
        searchQuery.value = savedQueries[navigationStack.value.last()].orEmpty()
    }

    Scaffold(
        topBar = {
            CityPortalHomeHeader(
                isDark = isDark,
                unreadCount = unreadCount,
                onToggleTheme = onToggleTheme,
                // Public announcements are what a guest is notified of.
                onNotifications = {
                    readStore.markRead(announcements)
                    readMarks.value += 1
                    openScreen(CitizenNewsTab.ANNOUNCEMENTS.newsDestination())
                },
                onMenuNavigate = openScreen,
                onOpenForms = { openScreen("Requests") }
            )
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
            when (tab) {
                "Home" -> {
                    CityPortalHomeLanding(cityPortalFeed, openScreen, openScreenWithSearch)
                    MynagaHomeHighlights(HomeCityHighlights, openScreen)
                    CityPortalHomeExplore(cityPortalFeed, openScreen)
                }
                in CitizenNewsRoutes -> CitizenNewsScreen(tab, publicDashboard, cityPortalFeed, searchQuery, openScreen)
                "City Guide" -> CityGuideScreen(cityPortalFeed, publicDashboard, cityGuideInitialModule.value, searchQuery, openScreen)
                "Emergency" -> CitizenEmergencyScreen(publicDashboard?.hotlines.orEmpty(), publicDashboard == null)
            }
        }
    }
}

/**
 * Opens a screen on top of the current one, keeping the current one's scroll and search text for
 * the way back. "City Guide:<module>" opens the City Guide on that module.
 */
internal fun guestCitizenAppOpenScreen(
    onRequireAuth: (String, Boolean) -> Unit,
    savedScrolls: MutableMap<String, Int>,
    contentScope: CoroutineScope,
    tab: String,
    contentScroll: ScrollState,
    savedQueries: MutableMap<String, String>,
    searchQuery: MutableState<String>,
    cityGuideInitialModule: MutableState<String?>,
    navigationStack: MutableState<List<String>>,
    screen: String
) {
    if (screen.isBlank()) return
    if (screen in GuestAuthRoutes) {
        onRequireAuth(screen, false)
        return
    }
    val route = guestRoute(screen)
    if (route == "City Guide") cityGuideInitialModule.value = screen.substringAfter(':', "").ifBlank { null }
    // Asking again for the screen already shown takes it back to its top.
    if (route == tab) {
        contentScope.launch { contentScroll.animateScrollTo(0) }
        return
    }
    savedScrolls[tab] = contentScroll.value
    savedQueries[tab] = searchQuery.value
    navigationStack.value = if (route == "Home") listOf("Home") else navigationStack.value + route
    searchQuery.value = savedQueries[route].orEmpty()
}

/** Opens a screen with its search already filled in, as the home search box does. */
internal fun guestCitizenAppOpenScreenWithSearch(
    savedQueries: MutableMap<String, String>,
    savedScrolls: MutableMap<String, Int>,
    contentScope: CoroutineScope,
    onRequireAuth: (String, Boolean) -> Unit,
    tab: String,
    contentScroll: ScrollState,
    searchQuery: MutableState<String>,
    cityGuideInitialModule: MutableState<String?>,
    navigationStack: MutableState<List<String>>,
    screen: String,
    query: String
) {
    guestCitizenAppOpenScreen(
        onRequireAuth, savedScrolls, contentScope, tab, contentScroll, savedQueries, searchQuery,
        cityGuideInitialModule, navigationStack, screen
    )
    // A screen that needed sign-in was not opened, so it gets no search either.
    if (navigationStack.value.last() == guestRoute(screen)) searchQuery.value = query
}

// The City Guide is one route whatever module it opens on.
private fun guestRoute(screen: String): String = if (screen.startsWith("City Guide")) "City Guide" else screen

/**
 * Switches between the service tabs. They are siblings, so the tab replaces a service tab on top
 * of the stack instead of piling up.
 */
internal fun guestCitizenAppSelectServiceTab(
    tab: String,
    savedScrolls: MutableMap<String, Int>,
    contentScroll: ScrollState,
    savedQueries: MutableMap<String, String>,
    searchQuery: MutableState<String>,
    navigationStack: MutableState<List<String>>,
    selectedTab: CitizenServiceTab
) {
    if (selectedTab.route == tab) return
    savedScrolls[tab] = contentScroll.value
    savedQueries[tab] = searchQuery.value
    val stack = navigationStack.value
    navigationStack.value = if (CitizenServiceTab.entries.any { it.route == tab }) stack.dropLast(1) + selectedTab.route else stack + selectedTab.route
    searchQuery.value = savedQueries[selectedTab.route].orEmpty()
}
