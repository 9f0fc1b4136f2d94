/*
 * Builds the City Guide screen in Compose, switching between a home view and a module view
 * according to the chosen module key. The home view shows search matches, a card per module, City
 * Hall contact buttons and an Ask AI button. The module view shows the weather dashboard, one
 * record's full text, or the module's records loaded page by page. The chosen module and the
 * opened record live in CityGuideScreen. The search text is held by the caller and shared by both
 * views, and one remembered ApiClient serves both the list and the detail loaders. When the server
 * can't be reached, the list falls back to the feed's saved copy, and each small label composable
 * supplies a bilingual text through citizenUiText.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Content for the Ask AI button at the bottom of the home view; the icon has no description
 * because the text beside it already labels the button.
 */
@Composable
private fun RowScope.AskAboutCityInfo() {
    Icon(Icons.Default.Search, null)
    Spacer(Modifier.size(7.dp))
    Text(citizenUiText("Ask about city information", "Magtanong tungkol sa lungsod"), fontWeight = FontWeight.Medium)
}

@Composable
private fun SearchOfficesHint() {
    Text(citizenUiText("Search offices or barangays", "Hanapin ang opisina o barangay"))
}

@Composable
private fun OfficeNameHint() {
    Text(citizenUiText("Office name or barangay", "Pangalan ng opisina o barangay"))
}

@Composable
private fun SearchIcon() {
    Icon(Icons.Default.Search, null)
}

@Composable
private fun ClearSearchIcon() {
    // This is the only icon here with a content description, because its IconButton has no text of
    // its own to announce.
    Icon(Icons.Default.Close, citizenUiText("Clear directory search", "Burahin ang paghahanap"))
}

@Composable
private fun RowScope.CallLabel() {
    CitizenButtonLabel(citizenUiText("Call", "Tumawag"), Icons.Default.Call)
}

@Composable
private fun RowScope.ViewLabel() {
    CitizenButtonLabel(citizenUiText("View", "Tingnan"), Icons.Default.ExpandMore)
}

@Composable
private fun RowScope.RetryFullTextLabel() {
    Text(citizenUiText("Retry full text", "Subukang muli ang buong teksto"))
}

@Composable
private fun RowScope.OpenPublishedImageLabel() {
    Text(citizenUiText("Open published image", "Buksan ang inilathalang larawan"))
}

/**
 * The link labels share one layout: an undescribed icon, a small gap, then the bilingual text.
 */
@Composable
private fun RowScope.OpenOfficialDocumentLabel() {
    Icon(Icons.Default.Download, null)
    Spacer(Modifier.size(7.dp))
    Text(citizenUiText("Open official document", "Buksan ang opisyal na dokumento"))
}

@Composable
private fun RowScope.OpenFullRecordLabel() {
    Icon(Icons.Default.Public, null)
    Spacer(Modifier.size(7.dp))
    Text(citizenUiText("Open full record on City Website", "Buksan ang buong tala sa City Website"))
}

@Composable
private fun RowScope.CallCityHallLabel() {
    Icon(Icons.Default.Call, null)
    Spacer(Modifier.size(6.dp))
    Text(citizenUiText("Call City Hall", "Tawagan ang City Hall"))
}

@Composable
private fun RowScope.EmailCityHallLabel() {
    Icon(Icons.Default.Email, null)
    Spacer(Modifier.size(6.dp))
    Text(citizenUiText("Email City Hall", "Mag-email sa City Hall"))
}

@Composable
private fun RowScope.TryAgainLabel() {
    Icon(Icons.Default.Refresh, null)
    Spacer(Modifier.size(6.dp))
    Text(citizenUiText("Try again", "Subukan muli"))
}

@Composable
private fun AllCityInformationLabel() {
    Text(citizenUiText("All city information", "Lahat ng impormasyon"))
}

// Modules the home's explore cards open, named when the feed has not arrived yet.
private val CityGuideDefaultModules = listOf(
    CityPortalModule("government", "City Government", ""),
    CityPortalModule("downloads", "Downloads", ""),
    CityPortalModule("about", "Our City", ""),
    CityPortalModule("weather", "Weather", ""),
)

/**
 * Maps a module key to its icon and theme colour and passes the label through unchanged; for
 * example "weather" gets WbSunny in the secondary colour. An unknown key falls back to the Info
 * icon in onSurfaceVariant. It is composable only because it reads MaterialTheme.colorScheme.
 */
@Composable
private fun cityGuideModulePresentation(module: CityPortalModule): CityGuideModulePresentation {
    val colors = MaterialTheme.colorScheme
    return when (module.key) {
        "government" -> CityGuideModulePresentation(module.key, module.label, Icons.Default.AccountBalance, colors.primary)
        "downloads" -> CityGuideModulePresentation(module.key, module.label, Icons.Default.Download, colors.tertiary)
        "about" -> CityGuideModulePresentation(module.key, module.label, Icons.Default.Public, colors.secondary)
        "weather" -> CityGuideModulePresentation(module.key, module.label, Icons.Default.WbSunny, colors.secondary)
        "news" -> CityGuideModulePresentation(module.key, module.label, Icons.AutoMirrored.Filled.Article, colors.primary)
        else -> CityGuideModulePresentation(module.key, module.label, Icons.Default.Info, colors.onSurfaceVariant)
    }
}

/**
 * The City Guide: the feed's modules, each listing its records page by page from the server, a
 * record's full text, the weather module, and a search across the home's content. A module that
 * can't be reached shows the feed's saved copy of it.
 */
@Composable
internal fun CityGuideScreen(
    feed: CityPortalFeed?,
    dashboard: Dashboard?,
    initialModule: String?,
    searchQuery: MutableState<String>,
    onNavigate: (String) -> Unit,
) {
    // Kept for as long as this screen stays in composition, so recompositions reuse one client for
    // both the list and the detail loaders.
    val client = remember { ApiClient(BuildConfig.API_BASE_URL) }
    // The module survives activity recreation, while the opened record uses plain remember and
    // does not. A new initialModule resets both.
    var module by rememberSaveable(initialModule) { mutableStateOf(initialModule) }
    var detail by remember(initialModule) { mutableStateOf<CityPortalEntry?>(null) }
    // A missing or empty module list falls back to the four defaults, so the home view never shows
    // without cards.
    val modules = feed?.modules.orEmpty().ifEmpty { CityGuideDefaultModules }
    // The caller owns the search text, so it outlives this screen and filters both the home search
    // and the module lists.
    val query = searchQuery.value

    Text(
        citizenUiText("City Guide", "Gabay sa Lungsod"),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = query,
        onValueChange = { if (it.length <= 160) searchQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { OfficeNameHint() },
        placeholder = { SearchOfficesHint() },
        leadingIcon = { SearchIcon() },
        trailingIcon = { if (query.isNotEmpty()) IconButton({ searchQuery.value = "" }) { ClearSearchIcon() } },
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    // Copied into a local val so the delegated var can be smart-cast to non-null below.
    val selected = module
    if (selected == null) {
        // Matches appear above the cards only for a non-blank query. Opening one sets both the
        // record and its module, so the module view opens straight onto that record.
        if (query.isNotBlank()) CityGuideSearchResults(cityHomeSearchMatches(dashboard, feed, query), query, onNavigate) { detail = it; module = it.moduleKey(modules) }
        modules.forEach { item ->
            val presentation = cityGuideModulePresentation(item)
            Surface(
                Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(onClickLabel = presentation.label, role = Role.Button) { module = item.key; detail = null },
                shape = CitizenDesignTokens.cardShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Row(Modifier.padding(12.dp)) {
                    Icon(presentation.icon, null, tint = presentation.color)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(presentation.label, fontWeight = FontWeight.Medium)
                        if (item.summary.isNotBlank()) Text(item.summary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        CityHallContact(feed)
        CitizenOutlinedButton(onClick = { onNavigate("Ask AI") }, modifier = Modifier.fillMaxWidth()) { AskAboutCityInfo() }
        // Ends the home view here, so nothing below runs while no module is chosen.
        return
    }
    // Clears the record as well as the module, so reopening a module later starts at its list.
    CitizenOutlinedButton(onClick = { detail = null; module = null }) { AllCityInformationLabel() }
    Spacer(Modifier.height(8.dp))
    // A key missing from the module list still gets a heading built from the key itself, for
    // example "news" becomes "News".
    val shown = modules.firstOrNull { it.key == selected } ?: CityPortalModule(selected, selected.replaceFirstChar(Char::uppercase), "")
    Text(cityGuideModulePresentation(shown).label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    val opened = detail
    when {
        // Weather is checked first, so the dashboard shows even if a record was set for that
        // module.
        selected == "weather" -> CityWeatherDashboard(null)
        opened != null -> {
            CitizenActionPill(label = citizenUiText("Back to the list", "Bumalik sa listahan"), onClick = { detail = null })
            CityGuideDetail(client, opened, onNavigate)
        }
        else -> CityGuideModuleEntries(client, feed, selected, query) { detail = it }
    }
}

// A search result opens in the first module whose content types hold it.
private fun CityPortalEntry.moduleKey(modules: List<CityPortalModule>): String =
    modules.firstOrNull { type in it.contentTypes }?.key ?: if (hasDocument) "downloads" else "about"

/**
 * Shows entry matches as cards, then one pill for each other kind of content that matched. Each
 * pill passes a route string such as "News:announcements" to onNavigate. The no-match message
 * appears only when every category is empty.
 */
@Composable
private fun CityGuideSearchResults(matches: CityHomeSearchMatches, query: String, onNavigate: (String) -> Unit, onOpen: (CityPortalEntry) -> Unit) {
    val uriHandler = LocalUriHandler.current
    matches.entries.forEach { entry -> CityGuideEntryCard(entry) { onOpen(entry) } }
    listOfNotNull(
        (citizenUiText("Matching services", "Mga tugmang serbisyo") to "Services").takeIf { matches.services },
        (citizenUiText("Matching announcements", "Mga tugmang anunsyo") to "News:announcements").takeIf { matches.news },
        (citizenUiText("Matching hotlines", "Mga tugmang hotline") to "Emergency").takeIf { matches.hotlines },
        (citizenUiText("Matching public records", "Mga tugmang tala") to "News:public-records").takeIf { matches.records },
    ).forEach { (label, route) -> CitizenActionPill(label = label, onClick = { onNavigate(route) }) }
    if (matches.entries.isEmpty() && !matches.services && !matches.news && !matches.hotlines && !matches.records) {
        Text(citizenUiText("Nothing in the app matches \"$query\".", "Walang tumugma sa \"$query\"."))
    }
    // Only an official City Website address is offered; anything else gives no button.
    cityPortalSearchUrl(BuildConfig.API_BASE_URL, query)?.let { url ->
        CitizenOutlinedButton(onClick = { runCatching { uriHandler.openUri(url) } }) { OpenFullRecordLabel() }
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * One record's card. Its View button hands control back to the caller, which decides where the
 * record opens.
 */
@Composable
private fun CityGuideEntryCard(entry: CityPortalEntry, onView: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(entry.title, fontWeight = FontWeight.SemiBold)
            cityPortalEntryMetadata(entry).forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
            if (entry.summary.isNotBlank()) Text(entry.summary, style = MaterialTheme.typography.bodySmall)
            CitizenOutlinedButton(onClick = onView) { ViewLabel() }
        }
    }
}

@Composable
private fun CityGuideModuleEntries(client: ApiClient, feed: CityPortalFeed?, module: String, query: String, onOpen: (CityPortalEntry) -> Unit) {
    // These states are keyed on module and query, so a new module or search resets the page, the
    // flags and nextPage to 1. retry is not keyed and only ever counts up.
    var page by remember(module, query) { mutableStateOf<CityPortalCollectionPage?>(null) }
    var loading by remember(module, query) { mutableStateOf(true) }
    var failed by remember(module, query) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    var nextPage by remember(module, query) { mutableIntStateOf(1) }
    // Reruns when any key changes. A retry after a failed Load more fetches the same nextPage
    // again.
    LaunchedEffect(module, query, retry, nextPage) {
        loading = true
        try {
            // Each keystroke restarts this, so only a search left unchanged is sent.
            if (query.isNotBlank() && nextPage == 1) delay(350)
            val loaded = client.cityPortalPage(module, nextPage, query)
            // A later page is appended to the pages already held. Page 1, or any page arriving
            // with nothing held, replaces the list; for example nextPage 2 with page 1 held gives
            // both pages together.
            page = page?.takeIf { nextPage > 1 }?.let { appendCityPortalCollectionPage(it, loaded) } ?: loaded
            failed = false
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            failed = true
        } finally {
            loading = false
        }
    }
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    val current = page
    // A loaded page is kept even after a later failure, such as a failed Load more. Only when
    // nothing has loaded does a failure show the saved preview, filtered by the current query.
    val entries = current?.entries ?: if (failed) filterCityPortalEntries(feed?.let { cityPortalSavedModulePreview(it, module) }.orEmpty(), query) else emptyList()
    if (failed) {
        Text(
            citizenUiText("The City Guide could not be reached. Showing the saved copy.", "Hindi maabot ang Gabay. Ipinapakita ang naka-save na kopya."),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
        CitizenOutlinedButton(onClick = { retry++ }) { TryAgainLabel() }
    }
    // Waits until loading ends, so the empty message doesn't flash before the first page arrives.
    if (!loading && entries.isEmpty()) Text(citizenUiText("Nothing is published here yet.", "Wala pang nailathala rito."))
    entries.forEach { entry -> CityGuideEntryCard(entry) { onOpen(entry) } }
    // Load more is hidden after a failure and disabled while loading, so one tap can't request a
    // page twice. After page 2, a tap asks for page 3.
    if (current?.hasMore == true && !failed) {
        CitizenPrimaryButton(onClick = { nextPage = current.page + 1 }, enabled = !loading) { CitizenButtonText(citizenUiText("Load more", "Magpakita pa")) }
    }
}

@Composable
private fun CityGuideDetail(client: ApiClient, entry: CityPortalEntry, onNavigate: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    // Keyed on the record id, so opening a different record drops the previous full text and
    // error.
    var full by remember(entry.id) { mutableStateOf<CityPortalEntry?>(null) }
    var failed by remember(entry.id) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(entry.id, retry) {
        // The error is cleared at the start of each attempt, so the progress bar returns during a
        // retry.
        failed = false
        try {
            full = client.cityPortalDetail(entry.id)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            failed = true
        }
    }
    // Until the full text arrives, the list's summary stands in for it.
    val shown = full ?: entry
    Text(shown.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    cityPortalEntryMetadata(shown).forEach { Text(it, style = MaterialTheme.typography.labelMedium) }
    Spacer(Modifier.height(8.dp))
    // A record with a blank body shows its summary instead.
    Text(shown.body.ifBlank { shown.summary })
    if (full == null && !failed) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (failed) CitizenOutlinedButton(onClick = { retry++ }) { RetryFullTextLabel() }
    Spacer(Modifier.height(8.dp))
    val open: (String) -> Unit = { url -> runCatching { uriHandler.openUri(url) } }
    // Shown only if the phone has a digit. The tel: link keeps digits and '+', so "(02) 123-4567"
    // dials "021234567".
    if (shown.contactPhone.any(Char::isDigit)) {
        CitizenOutlinedButton(onClick = { open("tel:" + shown.contactPhone.filter { it.isDigit() || it == '+' }) }) { CallLabel() }
    }
    // A URL that trustedCityPortalUrl rejects gives no button.
    trustedCityPortalUrl(shown.documentUrl)?.let { url -> CitizenOutlinedButton(onClick = { open(url) }) { OpenOfficialDocumentLabel() } }
    // The image button needs both an accepted URL and hasImage set.
    trustedCityPortalUrl(shown.imageUrl)?.takeIf { shown.hasImage }?.let { url -> CitizenOutlinedButton(onClick = { open(url) }) { OpenPublishedImageLabel() } }
    trustedCityPortalUrl(shown.detailUrl)?.let { url -> CitizenOutlinedButton(onClick = { open(url) }) { OpenFullRecordLabel() } }
    shown.action?.let { action ->
        val route = when (cityPortalNativeRoute(action.nativeRoute)) {
            CityPortalNativeRoute.SERVICES, CityPortalNativeRoute.SERVICE_REQUEST -> "Services"
            CityPortalNativeRoute.COMPLAINT -> "Complaint"
            CityPortalNativeRoute.REQUESTS -> "Requests"
            CityPortalNativeRoute.NEWS -> "News"
            CityPortalNativeRoute.EMERGENCY -> "Emergency"
            null -> null
        }
        if (route != null && action.label.isNotBlank()) CitizenPrimaryButton(onClick = { onNavigate(route) }) { CitizenButtonText(action.label) }
    }
}

@Composable
private fun CityHallContact(feed: CityPortalFeed?) {
    val uriHandler = LocalUriHandler.current
    // Phone keeps only digits and '+'. Email needs an '@' to get a button. A null feed shows
    // neither.
    val phone = feed?.contactPhone.orEmpty().filter { it.isDigit() || it == '+' }
    val email = feed?.contactEmail.orEmpty().trim()
    if (phone.isNotEmpty()) CitizenOutlinedButton(onClick = { runCatching { uriHandler.openUri("tel:$phone") } }, modifier = Modifier.fillMaxWidth()) { CallCityHallLabel() }
    if (email.contains('@')) CitizenOutlinedButton(onClick = { runCatching { uriHandler.openUri("mailto:$email") } }, modifier = Modifier.fillMaxWidth()) { EmailCityHallLabel() }
}
