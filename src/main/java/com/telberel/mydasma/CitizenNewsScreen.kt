package com.telberel.mydasma

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The tabs in the order they show. */
internal val CitizenNewsTabs = listOf(
    CitizenNewsTab.CITY_UPDATES, CitizenNewsTab.ANNOUNCEMENTS, CitizenNewsTab.GOVERNMENT_ACTIONS, CitizenNewsTab.TRANSPARENCY_REPORTS
)

/** "News" and every "News:<tab>" destination open this screen. */
internal val CitizenNewsRoutes = setOf("News") + CitizenNewsTabs.map { it.newsDestination() }

/**
 * News and notices: the City Website's updates from the portal feed, the barangay announcements
 * of the dashboard, and the government actions and public records the server pages through.
 * The search text applies to every tab.
 */
@Composable
internal fun CitizenNewsScreen(route: String, dashboard: Dashboard?, feed: CityPortalFeed?, searchQuery: MutableState<String>, onNavigate: (String) -> Unit) {
    var tab by rememberSaveable(route, stateSaver = CitizenNewsTabSaver) { mutableStateOf(citizenNewsTabForDestination(route)) }
    var barangay by rememberSaveable { mutableStateOf("") }
    val query = searchQuery.value
    // Both record feeds stay composed so each keeps its pages; only the tab shown loads.
    val actions = rememberPublicRecordFeed("actions", query.trim(), barangay, tab == CitizenNewsTab.GOVERNMENT_ACTIONS)
    val reports = rememberPublicRecordFeed("reports", query.trim(), barangay, tab == CitizenNewsTab.TRANSPARENCY_REPORTS)

    Text(
        citizenUiText("News and notices", "Balita at anunsyo"),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    Spacer(Modifier.height(8.dp))
    ScrollableTabRow(selectedTabIndex = CitizenNewsTabs.indexOf(tab), edgePadding = 0.dp) {
        CitizenNewsTabs.forEach { item ->
            Tab(
                selected = tab == item,
                onClick = { tab = item },
                text = { Text(item.label, maxLines = 1) },
                modifier = Modifier.semantics { contentDescription = item.spokenLabel }
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = query,
        onValueChange = { if (it.length <= 120) searchQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(citizenUiText("Search news", "Maghanap ng balita")) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    when (tab) {
        CitizenNewsTab.CITY_UPDATES -> CityUpdates(feed, query, onNavigate)
        CitizenNewsTab.ANNOUNCEMENTS -> Announcements(dashboard, query)
        CitizenNewsTab.GOVERNMENT_ACTIONS, CitizenNewsTab.TRANSPARENCY_REPORTS -> {
            BarangayFilter(dashboard?.barangays.orEmpty(), barangay) { barangay = it }
            PublicRecords(if (tab == CitizenNewsTab.GOVERNMENT_ACTIONS) actions else reports)
        }
    }
}

@Composable
private fun CityUpdates(feed: CityPortalFeed?, query: String, onNavigate: (String) -> Unit) {
    val entries = filterCityPortalEntries(feed?.let { cityPortalSavedModulePreview(it, "news") }.orEmpty(), query)
    if (entries.isEmpty()) EmptyNews(citizenUiText("No City Website updates to show.", "Walang update mula sa City Website."))
    entries.forEach { entry ->
        NewsCard {
            Text(entry.title, fontWeight = FontWeight.SemiBold)
            cityPortalEntryMetadata(entry).forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
            Text(entry.summary, style = MaterialTheme.typography.bodySmall)
            CitizenOutlinedButton(onClick = { onNavigate("City Guide:news") }) {
                CitizenButtonText(citizenUiText("Open in City Guide", "Buksan sa Gabay sa Lungsod"))
            }
        }
    }
}

@Composable
private fun Announcements(dashboard: Dashboard?, query: String) {
    val registry = remember { CitizenNewsExpansionRegistry() }
    val items = dashboard?.announcements.orEmpty().filter {
        query.isBlank() || listOf(it.title, it.message, it.barangay, it.category).any { text -> text.contains(query.trim(), ignoreCase = true) }
    }
    if (dashboard == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    else if (items.isEmpty()) EmptyNews(citizenUiText("No announcements to show.", "Walang anunsyo."))
    items.forEach { item ->
        val key = "${item.id}|${item.title}"
        AnnouncementCard(item, CitizenNewsCardExpansion(registry.isExpanded(key), { registry.expand(key) }, { registry.collapse(key) }))
    }
}

@Composable
private fun AnnouncementCard(item: Announcement, expansion: CitizenNewsCardExpansion) {
    val image by produceState<Bitmap?>(null, item.imageUrl) { produceAnnouncementBitmap(item) }
    NewsCard {
        image?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 180.dp), contentScale = ContentScale.Crop) }
        Text(item.title, fontWeight = FontWeight.SemiBold)
        Text(
            listOf(item.barangay.ifBlank { citizenUiText("Citywide", "Buong lungsod") }, item.category, item.priority).filter(String::isNotBlank).joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(item.message, maxLines = if (expansion.expanded) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        // Only a message long enough to be cut offers "see more".
        if (item.message.length > 140) {
            CitizenActionPill(
                label = if (expansion.expanded) citizenUiText("Show less", "Itago") else citizenUiText("See more", "Tingnan pa"),
                onClick = if (expansion.expanded) expansion.onHide else expansion.onSeeMore,
                icon = if (expansion.expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
            )
        }
    }
}

@Composable
private fun BarangayFilter(barangays: List<String>, selected: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val all = citizenUiText("All barangays", "Lahat ng barangay")
    Box {
        CitizenOutlinedButton(onClick = { open = true }) {
            CitizenButtonLabel(text = citizenUiText("Barangay: ", "Barangay: ") + selected.ifBlank { all }, icon = Icons.Filled.Place)
        }
        DropdownMenu(open, { open = false }) {
            (listOf("") + barangays).forEach { name ->
                DropdownMenuItem(text = { Text(name.ifBlank { all }) }, onClick = { open = false; onSelect(name) })
            }
        }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun PublicRecords(feed: PublicRecordFeedState) {
    val page = feed.value
    if (feed.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (feed.unavailable) {
        Text(citizenUiText("Public records could not be loaded.", "Hindi makuha ang mga pampublikong tala."), color = MaterialTheme.colorScheme.error)
        CitizenOutlinedButton(onClick = feed.retry) { CitizenButtonLabel(text = citizenUiText("Retry", "Subukan muli"), icon = Icons.Filled.Refresh) }
    }
    if (page == null) return
    if (page.actions.isEmpty() && page.reports.isEmpty()) EmptyNews(citizenUiText("No records match.", "Walang tumugmang tala."))
    page.actions.forEach { action ->
        NewsCard {
            Text(action.title, fontWeight = FontWeight.SemiBold)
            Text(listOf(action.status, action.barangayName, publicRecordTimestampLabel(action.updatedAt)).filter(String::isNotBlank).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            Text(action.publicUpdate, style = MaterialTheme.typography.bodySmall)
        }
    }
    page.reports.forEach { report ->
        NewsCard {
            Text(report.title, fontWeight = FontWeight.SemiBold)
            Text(listOf(report.reportType, report.periodLabel, report.barangayName, publicRecordTimestampLabel(report.publishedAt)).filter(String::isNotBlank).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            Text(report.summary, style = MaterialTheme.typography.bodySmall)
        }
    }
    val shown = page.actions.size + page.reports.size
    Text(
        citizenUiText("Showing $shown of ${page.page.totalItems}", "Ipinapakita ang $shown sa ${page.page.totalItems}"),
        style = MaterialTheme.typography.labelMedium
    )
    if (page.page.hasMore) {
        CitizenPrimaryButton(onClick = feed.loadMore, enabled = !feed.loading) { CitizenButtonText(citizenUiText("Load more", "Magpakita pa")) }
    }
}

@Composable
private fun NewsCard(content: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(12.dp)) { content() }
    }
}

@Composable
private fun EmptyNews(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
}
