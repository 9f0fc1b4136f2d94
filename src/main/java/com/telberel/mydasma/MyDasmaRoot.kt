/*
 * Holds every piece of state the app's screens share in remembered holders and hands the same
 * holders to the gateway, action and refresh helpers, so a write made through one shows wherever
 * another reads it. Which screen appears depends on two holders: a session shows CitizenApp,
 * otherwise a guest auth mode shows AccountAuthScreen, otherwise GuestCitizenApp shows. Saved
 * dashboard and portal copies are read once at start. The live dashboard then loads, and loads
 * again whenever the session appears or disappears and on every resume. Theme comes from stored
 * preferences and the newest appearance, and an error outranks a notice.
 */
package com.telberel.mydasma

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's root: it owns the session, the dashboards and the messages every screen shares,
 * applies the brand theme, and shows the guest app, the account screen or the signed-in app.
 */
@Composable
internal fun MyDasmaRoot(
    launchTarget: NotificationLaunchTarget?,
    accountRegistrationViewModel: AccountRegistrationViewModel,
    citizenAuthRequestViewModel: CitizenAuthRequestViewModel
) {
    // The application context is taken, so the stores and caches remembered below do not hold on
    // to the current Activity.
    val appContext = LocalContext.current.applicationContext
    // Each remember block runs once while MyDasmaRoot stays in composition, so one vault, client,
    // pair of caches and refresh coordinator serve every helper below instead of being rebuilt on
    // each recomposition.
    val vault = remember { SecureSessionStore(appContext) }
    val api = remember { ApiClient(BuildConfig.API_BASE_URL) }
    val dashboardCache = remember { EncryptedDashboardCache(appContext) }
    val cityPortalCache = remember { EncryptedCityPortalCache(appContext) }
    val sessionRefreshCoordinator = remember { SessionRefreshCoordinator() }
    val displayPreferences = remember { DisplayPreferences(appContext) }
    val scope = rememberCoroutineScope()

    // Read once and never updated. The startup cache load uses it, not the live session, to decide
    // whether a saved copy belongs to the account dashboard or the public one.
    val initialSession = remember { vault.readSession() }
    // Null means guest. The sign-in, sign-out and resume paths below all write this holder, and
    // both the screen choice and the startup effect's key read it.
    val session = remember { mutableStateOf(initialSession) }
    val dashboard = remember { mutableStateOf<Dashboard?>(null) }
    val publicDashboard = remember { mutableStateOf<Dashboard?>(null) }
    val accountActivity = remember { mutableStateOf(emptyList<CitizenActivity>()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // There are two query and group pairs plus a generation counter. Sign-out empties all four
    // strings and adds one to the counter, so any generation value taken before sign-out no longer
    // matches the current one.
    val activeRequestQuery = remember { mutableStateOf("") }
    val activeRequestGroup = remember { mutableStateOf("") }
    val displayedRequestQuery = remember { mutableStateOf("") }
    val displayedRequestGroup = remember { mutableStateOf("") }
    val requestSearchGeneration = remember { mutableStateOf(0) }
    // Starts true. Sign-out and a new sign-in both set it back to true.
    val isDashboardLoading = remember { mutableStateOf(true) }
    // Kept apart from the loading flag and passed to both CitizenApp and the account screen.
    val isDashboardRequestInFlight = remember { mutableStateOf(false) }
    val dashboardLoadIssue = remember { mutableStateOf<String?>(null) }
    val lastDashboardSyncAtMillis = remember { mutableStateOf<Long?>(null) }
    val lastPublicDashboardSyncAtMillis = remember { mutableStateOf<Long?>(null) }
    // Set when the matching dashboard came from the encrypted cache rather than a live answer.
    // Sign-out and sign-in both clear the account one.
    val dashboardFromSavedCopy = remember { mutableStateOf(false) }
    val publicDashboardFromSavedCopy = remember { mutableStateOf(false) }
    // Non-null only while a guest is asked to sign in or register. A tapped account notification
    // or the guest app sets it, and a successful sign-in or a close clears it.
    val guestAuthMode = remember { mutableStateOf<GuestAuthMode?>(null) }
    // The guest app sets this together with the auth mode, and only a close clears it. After a
    // successful sign-in it is still set, and CitizenApp receives it.
    val pendingGuestDestination = remember { mutableStateOf<String?>(null) }
    val cityPortalFeed = remember { mutableStateOf<CityPortalFeed?>(null) }
    val isResendingVerification = remember { mutableStateOf(false) }
    // Guards the one-time read of saved copies, because the startup effect below restarts each
    // time signedIn changes.
    val savedCopiesRead = remember { mutableStateOf(false) }

    val residentSetup = remember {
        ResidentSetupActions(
            scope, api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, appContext, dashboardCache,
            notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
            requestSearchGeneration, isDashboardLoading, error, dashboardLoadIssue
        )
    }
    val sessionEndedCleanup = remember {
        SessionEndedCleanup(
            vault, session, dashboard, accountActivity, activeRequestQuery, activeRequestGroup,
            displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, notice
        )
    }
    // Not remembered, so a new lambda is built on each recomposition, but it captures the same
    // holders. The startup effect and the resume observer both call it.
    val refreshDashboard: suspend () -> Unit = {
        refreshDashboardInScope(
            vault, api, scope, isDashboardRequestInFlight, session, isDashboardLoading, dashboardLoadIssue,
            dashboard, dashboardCache, publicDashboard, lastPublicDashboardSyncAtMillis, publicDashboardFromSavedCopy,
            sessionRefreshCoordinator, accountActivity, appContext, notice, activeRequestQuery, activeRequestGroup,
            displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, lastDashboardSyncAtMillis,
            dashboardFromSavedCopy, error
        )
    }
    val documentGateway = remember {
        rootDocumentClearanceGateway(
            api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, appContext, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
            isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis
        )
    }
    val requests = remember {
        CitizenRequestsGateway(
            api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, appContext, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
            isDashboardLoading, scope, dashboardLoadIssue, lastDashboardSyncAtMillis, error
        )
    }
    // The service form's appointment times and holds, through the same fresh-access path as every call.
    val serviceAppointments = remember {
        val availability = AppointmentAvailabilityRequest(
            api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, appContext, dashboardCache, notice,
            activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
            isDashboardLoading
        )
        // The gateway passes the service code first, while the availability request takes the
        // barangay first, so the two arguments are swapped here.
        ServiceRequestAppointmentGateway(
            loadAvailability = { serviceCode, barangay, catalogVersion -> availability(barangay, serviceCode, catalogVersion) },
            acquireHold = { request ->
                holdAppointmentWithFreshAccess(
                    api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, appContext, dashboardCache,
                    notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
                    requestSearchGeneration, isDashboardLoading, request
                )
            }
        )
    }
    // Takes the same arguments as refreshDashboard and backs the retry-sync action, both in
    // CitizenApp and on the account screen.
    val forcedDashboardRefresh = remember {
        ForcedDashboardRefresh(
            vault, api, scope, isDashboardRequestInFlight, session, isDashboardLoading, dashboardLoadIssue,
            dashboard, dashboardCache, publicDashboard, lastPublicDashboardSyncAtMillis, publicDashboardFromSavedCopy,
            sessionRefreshCoordinator, accountActivity, appContext, notice, activeRequestQuery, activeRequestGroup,
            displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, lastDashboardSyncAtMillis,
            dashboardFromSavedCopy, error
        )
    }

    // The saved copies show first; the live dashboard follows, and again whenever the app signs in or out.
    val signedIn = session.value != null
    // Runs on first composition and again each time the session flips between present and absent.
    // A run still going when the key changes is cancelled.
    LaunchedEffect(signedIn) {
        if (!savedCopiesRead.value) {
            savedCopiesRead.value = true
            // The saved dashboard is loaded on the IO dispatcher. The result pairs the saved
            // dashboard, or null, with the time it was saved.
            val (cached, savedAt) = withContext(Dispatchers.IO) { InitialDashboardCacheLoad(dashboardCache, initialSession, api)() }
            // A live answer that came in first is newer than any saved copy.
            if (cached != null && initialSession != null && dashboard.value == null) {
                dashboard.value = cached
                dashboardFromSavedCopy.value = true
                // A saved time of zero or below becomes null, so no last-sync time is shown. For
                // example, savedAt 0 gives null and savedAt 5000 gives 5000.
                lastDashboardSyncAtMillis.value = savedAt.takeIf { it > 0 }
            } else if (cached != null && initialSession == null && publicDashboard.value == null) {
                // Without a session at start, the same saved copy goes to the public dashboard,
                // again only if no live answer has arrived yet.
                publicDashboard.value = cached
                publicDashboardFromSavedCopy.value = true
                lastPublicDashboardSyncAtMillis.value = savedAt.takeIf { it > 0 }
            }
            // A saved portal feed is parsed back from its payload and carries saved.isStale() as
            // its stale flag. A missing copy or a payload that does not parse leaves the feed
            // null.
            cityPortalFeed.value = withContext(Dispatchers.IO) { CityPortalCacheLoad(cityPortalCache)() }
                ?.let { saved -> api.cityPortalFeedFromPayload(saved.payload)?.copy(isStale = saved.isStale()) }
            // Launched separately, so the live portal fetch runs beside the dashboard refresh
            // instead of holding it up.
            scope.launch { refreshCityPortalFeed(api, cityPortalCache, cityPortalFeed) }
        }
        // Called on every start of this effect, after the saved copies on the first run, so each
        // sign-in or sign-out triggers a dashboard refresh.
        refreshDashboard()
    }
    // The vault is remembered, so this registers one observer for as long as the root stays in
    // composition. A session end runs the cleanup in the root scope.
    DisposableEffect(vault) {
        // Another part of the app (the portal, a failed refresh) can end the session in the vault.
        val stopObserving = vault.observeSessionEnd { scope.launch { sessionEndedCleanup() } }
        // The stop handle is wrapped as this effect's dispose result.
        SessionEndObserverDispose(stopObserving)
    }
    val hostLifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(hostLifecycle) {
        // A lifecycle that is already destroyed gets no observer, and an empty dispose result is
        // returned instead.
        if (hostLifecycle.currentState == Lifecycle.State.DESTROYED) return@DisposableEffect NoOpDispose()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The steps run in this order. Expired retained work is pruned and a session ended
                // elsewhere is cleaned up before the session is re-read. Push delivery is
                // registered last, and only if a session is still set after the refresh.
                scope.launch {
                    vault.pruneExpiredRetainedWork()
                    sessionEndedCleanup()
                    // Tokens rotated elsewhere while the app was away are the ones to use now.
                    if (session.value != null) vault.readSession()?.let { session.value = it }
                    MyDasmaBackgroundUpdates.updateSchedule(appContext)
                    refreshDashboard()
                    if (session.value != null) registerPushDelivery(appContext, api, vault)
                }
            }
        }
        // The observer is attached here and handed, with its lifecycle, to the dispose result.
        hostLifecycle.addObserver(observer)
        HostLifecycleObserverDispose(hostLifecycle, observer)
    }
    // A guest who taps an account notification signs in first; CitizenApp then opens it.
    LaunchedEffect(launchTarget) {
        // Only a notification whose destination is not public asks for sign-in. The destination
        // stays in launchTarget, which CitizenApp receives once a session is set.
        if (launchTarget != null && session.value == null && !notificationLaunchIsPublic(launchTarget.destination)) {
            guestAuthMode.value = GuestAuthMode.SIGN_IN
        }
    }

    // Font and theme are read from preferences once. Later changes come from the theme toggle and
    // from the account screen, which receives both holders.
    val displayFont = remember { mutableStateOf(displayPreferences.font()) }
    val displayTheme = remember { mutableStateOf(displayPreferences.theme()) }
    val storedAppearance = remember { mutableStateOf(displayPreferences.appearance() ?: Appearance(CitizenBrandTheme.EMERALD, 0)) }
    // Recomputed on every recomposition from the stored appearance and any appearance carried by
    // the account or public dashboard.
    val appearance = newestAppearance(
        storedAppearance.value, dashboard.value?.appearanceOrNull(), publicDashboard.value?.appearanceOrNull()
    )
    // When a different appearance wins, it is saved and the stored holder takes whatever
    // saveAppearance returns, so the next comparison is made against what was saved.
    LaunchedEffect(appearance) {
        if (appearance != storedAppearance.value) storedAppearance.value = displayPreferences.saveAppearance(appearance)
    }
    // SYSTEM follows the device setting read during composition, so it follows the system without
    // any preference write.
    val isDark = when (displayTheme.value) {
        CitizenTheme.LIGHT -> false
        CitizenTheme.DARK -> true
        CitizenTheme.SYSTEM -> isSystemInDarkTheme()
    }
    // Flips from what is shown now, so SYSTEM becomes an explicit LIGHT or DARK. For example,
    // SYSTEM on a dark device becomes LIGHT. The current font is saved alongside it.
    val onToggleTheme = {
        displayTheme.value = if (isDark) CitizenTheme.LIGHT else CitizenTheme.DARK
        displayPreferences.save(displayTheme.value, displayFont.value)
    }

    // The color scheme comes from the chosen brand theme in its light or dark form, and typography
    // comes from the stored font.
    MaterialTheme(colorScheme = appearance.theme.colorScheme(isDark), typography = citizenTypography(displayFont.value)) {
        Box(Modifier.fillMaxSize()) {
            val authMode = guestAuthMode.value
            // The order sets precedence: a session always shows the signed-in app even if an auth
            // mode is still set, so the auth screen appears only to guests.
            when {
                session.value != null -> CitizenApp(
                    dashboard = dashboard.value,
                    isDashboardLoading = isDashboardLoading.value,
                    isDashboardRequestInFlight = isDashboardRequestInFlight.value,
                    dashboardLoadIssue = dashboardLoadIssue.value,
                    lastDashboardSyncAtMillis = lastDashboardSyncAtMillis.value,
                    dashboardFromSavedCopy = dashboardFromSavedCopy.value,
                    isResendingVerification = isResendingVerification.value,
                    launchTarget = launchTarget,
                    documentGateway = documentGateway,
                    pendingGuestDestination = pendingGuestDestination,
                    isDark = isDark,
                    onToggleTheme = onToggleTheme,
                    residentSetup = residentSetup,
                    onRetrySync = { scope.launch { forcedDashboardRefresh() } },
                    onResendVerification = {
                        isResendingVerification.value = true
                        scope.launch {
                            // The busy flag was set true before launching, so it shows at once.
                            // The trailing callback sets it false again.
                            runResendVerification(
                                error, notice, api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity,
                                appContext, dashboardCache, activeRequestQuery, activeRequestGroup, displayedRequestQuery,
                                displayedRequestGroup, requestSearchGeneration, isDashboardLoading
                            ) { isResendingVerification.value = false }
                        }
                    },
                    cityPortalFeed = cityPortalFeed.value,
                    api = api,
                    accessToken = session.value?.accessToken.orEmpty(),
                    onSignOut = {
                        // Cleared here first, so the vault's session-end signal is not taken for an expiry.
                        session.value = null
                        vault.clearSession()
                        PendingCitizenPortal.clear()
                        MyDasmaBackgroundUpdates.updateSchedule(appContext)
                        EncryptedFormDraftStore(appContext).clearAll()
                        MyDasmaNotifications.clearAccountNotifications(appContext)
                        dashboardCache.clearAuthenticated()
                        dashboard.value = null
                        accountActivity.value = emptyList()
                        activeRequestQuery.value = ""
                        activeRequestGroup.value = ""
                        displayedRequestQuery.value = ""
                        displayedRequestGroup.value = ""
                        requestSearchGeneration.value += 1
                        dashboardLoadIssue.value = null
                        lastDashboardSyncAtMillis.value = null
                        dashboardFromSavedCopy.value = false
                        isDashboardLoading.value = true
                        notice.value = null
                        error.value = null
                    },
                    requests = requests,
                    accountScreen = { onRetrySync, onResendVerification, onSignOut ->
                        AccountScreen(
                            api, vault, sessionRefreshCoordinator, dashboardCache, displayPreferences, scope, session,
                            dashboard, accountActivity, notice, error, activeRequestQuery, activeRequestGroup,
                            displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading,
                            dashboardLoadIssue, lastDashboardSyncAtMillis, guestAuthMode, displayTheme, displayFont,
                            isDashboardRequestInFlight.value, dashboardFromSavedCopy.value, isResendingVerification.value,
                            onRetrySync, onResendVerification, onSignOut
                        )
                    },
                    onCreateComplaint = { complaint, onComplete ->
                        scope.launch {
                            // The action is built from the shared holders and invoked with the
                            // scope of this launched coroutine.
                            CreateComplaintAction(
                                onComplete, dashboard, api, complaint, vault, sessionRefreshCoordinator, session, accountActivity,
                                appContext, dashboardCache, notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery,
                                displayedRequestGroup, requestSearchGeneration, isDashboardLoading, error, scope, dashboardLoadIssue,
                                lastDashboardSyncAtMillis
                            )(this)
                        }
                    },
                    onSubmitServiceRequest = { request, onComplete ->
                        scope.launch {
                            // Receives the root scope as well, besides running inside a coroutine
                            // launched on it.
                            submitNewServiceRequest(
                                scope, onComplete, dashboard, api, request, vault, sessionRefreshCoordinator, session,
                                accountActivity, appContext, dashboardCache, notice, activeRequestQuery, activeRequestGroup,
                                displayedRequestQuery, displayedRequestGroup, requestSearchGeneration, isDashboardLoading, error,
                                dashboardLoadIssue, lastDashboardSyncAtMillis
                            )
                        }
                    },
                    serviceAppointments = serviceAppointments,
                    onMarkNotificationsRead = { keys ->
                        scope.launch {
                            // The notification keys chosen in CitizenApp pass through together
                            // with the shared holders.
                            markRequestedNotificationsRead(
                                keys, api, vault, sessionRefreshCoordinator, session, dashboard, accountActivity, appContext,
                                dashboardCache, notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery,
                                displayedRequestGroup, requestSearchGeneration, isDashboardLoading, scope, dashboardLoadIssue,
                                lastDashboardSyncAtMillis, error
                            )
                        }
                    }
                )
                // Reached only with no session and a mode set. onAuthenticated writes the session
                // and account to the vault and clears dashboard state. It sets session.value last,
                // which flips signedIn and restarts the startup effect's refresh.
                authMode != null -> AccountAuthScreen(
                    mode = authMode,
                    api = api,
                    vault = vault,
                    accountRegistrationViewModel = accountRegistrationViewModel,
                    citizenAuthRequestViewModel = citizenAuthRequestViewModel,
                    onAuthenticated = { newSession, account, message ->
                        vault.saveSession(newSession, account.id)
                        vault.saveAccountSnapshot(account)
                        dashboard.value = null
                        dashboardLoadIssue.value = null
                        lastDashboardSyncAtMillis.value = null
                        dashboardFromSavedCopy.value = false
                        isDashboardLoading.value = true
                        error.value = null
                        notice.value = message
                        guestAuthMode.value = null
                        session.value = newSession
                        MyDasmaBackgroundUpdates.updateSchedule(appContext)
                        scope.launch { registerPushDelivery(appContext, api, vault) }
                    },
                    onClose = {
                        guestAuthMode.value = null
                        pendingGuestDestination.value = null
                    }
                )
                else -> GuestCitizenApp(
                    cityPortalFeed = cityPortalFeed.value,
                    publicDashboard = publicDashboard.value,
                    launchTarget = launchTarget,
                    isDark = isDark,
                    onToggleTheme = onToggleTheme,
                    onRequireAuth = { destination, register ->
                        pendingGuestDestination.value = destination
                        guestAuthMode.value = if (register) GuestAuthMode.REGISTER else GuestAuthMode.SIGN_IN
                    }
                )
            }
            // An error wins over a notice. Dismissing clears only the alert that is shown, so a
            // notice set alongside an error appears once the error is dismissed.
            val alert = error.value?.let { FloatingAlert(it, true) } ?: notice.value?.let { FloatingAlert(it, false) }
            if (alert != null) {
                RootAlert(alert, Modifier.align(Alignment.BottomCenter)) {
                    if (alert.isError) error.value = null else notice.value = null
                }
            }
        }
    }
}

/** The shared notice or error, above the bottom bar until dismissed. */
@Composable
private fun RootAlert(alert: FloatingAlert, modifier: Modifier, onDismiss: () -> Unit) {
    // Errors use the error container colors and notices the inverse surface colors, so the two
    // look different.
    Surface(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 96.dp)
            .fillMaxWidth(),
        shape = CitizenDesignTokens.cardShape,
        color = if (alert.isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
        contentColor = if (alert.isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
        shadowElevation = 4.dp
    ) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text takes all the width the close button leaves, so a long message wraps
            // instead of pushing the button out.
            Text(alert.message, Modifier.weight(1f).padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium)
            // The close button's description comes from citizenUiText, given both language texts.
            IconButton(onDismiss) { Icon(Icons.Filled.Close, citizenUiText("Dismiss", "Isara")) }
        }
    }
}
