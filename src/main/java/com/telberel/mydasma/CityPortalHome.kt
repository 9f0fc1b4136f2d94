/*
 * Builds the city portal home screen in Jetpack Compose: a top bar with the city seal, theme
 * toggle, notification badge and menu; a landing block of shortcuts, a search box and quick links;
 * and an explore section with route cards and City Hall contacts. A plain function also reports
 * which home sections contain a search query. The composables keep no shared state. Each one
 * reports a tap by passing a route or key string to a callback from its caller, which decides
 * where to go. Search text goes from CityPortalHomeSearch to onSearch, always with the "City
 * Guide" destination.
 */
package com.telberel.mydasma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top bar of the home screen. The caller supplies the theme state and unread count and receives
 * every tap through its callbacks. The only state held here is whether the menu is open.
 */
@Composable
fun CityPortalHomeHeader(
    isDark: Boolean,
    unreadCount: Int,
    onToggleTheme: () -> Unit,
    onNotifications: () -> Unit,
    onMenuNavigate: (String) -> Unit,
    onOpenForms: () -> Unit
) {
    // rememberSaveable keeps the menu open or closed across configuration changes such as
    // rotation, not just across recompositions.
    var menuExpanded by rememberSaveable { mutableStateOf(false) }

    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painterResource(R.drawable.general_trias_city_seal),
                "City of General Trias seal",
                Modifier.size(40.dp)
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    citizenUiText("CITY OF", "LUNGSOD NG"),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
                Text(
                    "General Trias",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The icon shows the mode a tap switches to, not the current one. In dark mode it
            // shows the light-mode icon.
            IconButton(onToggleTheme) {
                Icon(
                    if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                    if (isDark) "Switch to light mode" else "Switch to dark mode"
                )
            }
            Box(contentAlignment = Alignment.Center) {
                IconButton(onNotifications) {
                    Icon(Icons.Filled.Notifications, "Notifications")
                }
                // A count of zero or less draws no badge at all, so the bell stands alone.
                if (unreadCount > 0) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(16.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.error
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The 16dp circle fits about two characters, so counts above 9 are
                            // capped. For example, 3 shows "3" and 12 shows "9+".
                            Text(
                                if (unreadCount > 9) "9+" else unreadCount.toString(),
                                color = MaterialTheme.colorScheme.onError,
                                fontSize = 8.sp
                            )
                        }
                    }
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton({ menuExpanded = true }) {
                    Icon(Icons.Filled.Menu, "Open city portal menu")
                }
                // Tapping outside the menu or pressing back runs the dismiss lambda, which closes
                // it.
                DropdownMenu(menuExpanded, { menuExpanded = false }) {
                    DropdownMenuItem(
                        text = { Text("File a request and track progress") },
                        onClick = {
                            menuExpanded = false
                            onOpenForms()
                        }
                    )
                    // Each pair is a fixed route key and the visible label passed through
                    // citizenUiText. onMenuNavigate gets the key, such as "Ask AI", never the
                    // label, so changing a label's wording does not change where the item leads.
                    listOf(
                        "City Guide" to citizenUiText("City Guide", "Gabay sa Lungsod"),
                        "Services" to citizenUiText("Services", "Mga Serbisyo"),
                        "News" to citizenUiText("News and notices", "Balita at anunsyo"),
                        "Emergency" to citizenUiText("Emergency contacts", "Mga hotline"),
                        "Ask AI" to citizenUiText("Ask MyGenTri", "Magtanong"),
                        "Account" to citizenUiText("Account", "Account")
                    ).forEach { (key, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                menuExpanded = false
                                onMenuNavigate(key)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tests one query against the dashboard and feed and reports, per home section, whether anything
 * matched. Feed entries are filtered by filterCityPortalEntries, and the other sections are
 * reduced to yes or no flags. A null dashboard or feed counts as an empty source, so its sections
 * report no match instead of failing.
 */
internal fun cityHomeSearchMatches(
    dashboard: Dashboard?,
    feed: CityPortalFeed?,
    rawQuery: String
): CityHomeSearchMatches {
    // Surrounding spaces are dropped before matching. " permit " becomes "permit", which then
    // matches "Business Permit".
    val query = rawQuery.trim()
    if (query.isEmpty()) {
        // A blank query matches nothing, rather than everything that contains the empty string.
        return CityHomeSearchMatches(emptyList(), false, false, false, false)
    }

    // A local extension so every field check below uses the same trimmed query and the same
    // case-insensitive substring test.
    fun String.matchesQuery(): Boolean = contains(query, ignoreCase = true)

    // Records match if any report or action matches. Either list alone is enough.
    val records = dashboard?.reports.orEmpty().any {
        it.title.matchesQuery() || it.summary.matchesQuery() || it.reportType.matchesQuery()
    } || dashboard?.actions.orEmpty().any {
        it.title.matchesQuery() || it.publicUpdate.matchesQuery()
    }

    // Arguments are positional: feed entries, then flags for services, announcements, hotlines and
    // records. The empty result at the top passes the same shape with every flag false.
    return CityHomeSearchMatches(
        filterCityPortalEntries(feed?.entries.orEmpty(), query),
        (dashboard?.serviceTypes.orEmpty() + dashboard?.serviceCategories.orEmpty())
            .any { it.matchesQuery() },
        dashboard?.announcements.orEmpty().any {
            it.title.matchesQuery() || it.message.matchesQuery()
        },
        dashboard?.hotlines.orEmpty().any {
            it.officeName.matchesQuery() || it.category.matchesQuery() || it.notes.matchesQuery()
        },
        records
    )
}

/**
 * Landing block: a heading, four shortcut tiles, the search box, two quick links and a stale-data
 * notice. By default onSearch ignores the query and just navigates to the destination, so callers
 * that want the query must pass their own onSearch.
 */
@Composable
fun CityPortalHomeLanding(
    feed: CityPortalFeed?,
    onNavigate: (String) -> Unit,
    onSearch: (destination: String, query: String) -> Unit = { destination, _ ->
        onNavigate(destination)
    }
) {
    Text(
        citizenUiText("What do you need today?", "Ano ang kailangan mo ngayon?"),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.semantics { heading() }
    )
    Spacer(Modifier.height(12.dp))

    val shortcuts = listOf(
        PortalHomeAction(citizenUiText("Request a service", "Humiling ng serbisyo"), Icons.Filled.Description, "Services"),
        PortalHomeAction(citizenUiText("Track a request", "Subaybayan ang request"), Icons.Filled.Article, "Requests"),
        PortalHomeAction(citizenUiText("Report a concern", "Mag-ulat ng problema"), Icons.Filled.Report, "Complaint"),
        PortalHomeAction(citizenUiText("Emergency contacts", "Mga hotline"), Icons.Filled.Warning, "Emergency")
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The width threshold grows with the font scale but never drops below 300dp. At font scale
        // 1.3, the limit is 390dp, so a 360dp-wide screen gets one column. At scale 0.85, the
        // limit stays 300dp.
        val compact = maxWidth < (300.dp * LocalDensity.current.fontScale.coerceAtLeast(1f))
        val columns = if (compact) 1 else 2
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // With two columns, the four shortcuts form two rows of two. With one column, they
            // form four rows. An odd count would leave a last row with one tile filling the width.
            shortcuts.chunked(columns).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach {
                        // Each tile passes its own route string, such as "Complaint", unchanged to
                        // onNavigate.
                        PortalShortcut(it.title, it.icon, Modifier.weight(1f)) { onNavigate(it.route) }
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    CityPortalHomeSearch(onSearch)
    Spacer(Modifier.height(8.dp))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // This layout choice depends only on the font scale, not on the measured width. At 1.5 or
        // more, the two links stack in a column; below that, they share one row.
        val compact = LocalDensity.current.fontScale >= 1.5f
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                PortalTextLink(
                    citizenUiText("Request a document", "Humiling ng dokumento"),
                    Icons.Filled.Description,
                    Modifier.fillMaxWidth()
                ) { onNavigate("Document request") }
                PortalTextLink(
                    citizenUiText("Ask MyGenTri", "Magtanong"),
                    Icons.Filled.Search,
                    Modifier.fillMaxWidth()
                ) { onNavigate("Ask AI") }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                PortalTextLink(
                    citizenUiText("Request a document", "Humiling ng dokumento"),
                    Icons.Filled.Description,
                    Modifier.weight(1f)
                ) { onNavigate("Document request") }
                PortalTextLink(
                    citizenUiText("Ask MyGenTri", "Magtanong"),
                    Icons.Filled.Search,
                    Modifier.weight(1f)
                ) { onNavigate("Ask AI") }
            }
        }
    }
    // The notice appears only when the feed exists and marks itself stale. A null feed shows
    // nothing.
    if (feed?.isStale == true) {
        Spacer(Modifier.height(8.dp))
        Text(
            citizenUiText(
                "Showing saved city information while the latest publication is checked.",
                "Ipinapakita ang naka-save na impormasyon habang kinukuha ang pinakabago."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.tertiary
        )
    }
}

/** The home search box, on the guest and the signed-in home alike. */
@Composable
fun CityPortalHomeSearch(onSearch: (destination: String, query: String) -> Unit) {
    // The typed text survives configuration changes. It is held as typed, and trimming happens
    // only on submit.
    var query by rememberSaveable { mutableStateOf("") }
    // remember is keyed on the query and callback, so the lambda used by the button and the
    // keyboard action always reads the current text and the latest onSearch.
    val submit = remember(query, onSearch) {
        {
            val trimmed = query.trim()
            // A query of only spaces is never sent, even from the keyboard action, where the
            // disabled button cannot stop it.
            if (trimmed.isNotBlank()) onSearch("City Guide", trimmed)
        }
    }

    OutlinedTextField(
        value = query,
        onValueChange = { if (it.length <= 80) query = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(
                citizenUiText("Search services, pages, or notices", "Maghanap ng serbisyo, pahina, o anunsyo"),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = {
            IconButton(submit, enabled = query.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Search")
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { submit() })
    )
}

/**
 * A shortcut tile at least 80dp tall. The icon has no content description because the title is
 * already the spoken click label.
 */
@Composable
private fun PortalShortcut(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole surface is clickable with a button role, so the tap target is the full tile, not
    // just the icon or text.
    Surface(
        modifier = modifier
            .heightIn(min = 80.dp)
            .clickable(onClickLabel = title, role = Role.Button, onClick = onClick),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon,
                null,
                Modifier
                    .background(MaterialTheme.colorScheme.primaryContainer, CitizenDesignTokens.fieldShape)
                    .padding(8.dp)
                    .size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(10.dp))
            // The weight lets long titles wrap inside the tile instead of pushing the icon out.
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * A smaller link tile. Its height is at least CitizenDesignTokens.MinimumTouchTarget, and its
 * label wraps to at most two lines.
 */
@Composable
private fun PortalTextLink(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier
            .heightIn(min = CitizenDesignTokens.MinimumTouchTarget)
            .clickable(role = Role.Button, onClick = onClick, onClickLabel = label),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, maxLines = 2, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * A full-width row card that passes its fixed target string to onNavigate when tapped, with the
 * top padding spacing consecutive cards.
 */
@Composable
private fun PortalRouteCard(title: String, icon: ImageVector, target: String, onNavigate: (String) -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .heightIn(min = 56.dp)
            .clickable(onClickLabel = title, role = Role.Button) { onNavigate(target) },
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
        }
    }
}

@Composable
fun CityPortalHomeExplore(feed: CityPortalFeed?, onNavigate: (String) -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(
        citizenUiText("Explore General Trias", "Kilalanin ang General Trias"),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    // The targets here use a "City Guide:section" form. They are passed through unchanged, and the
    // receiver of onNavigate interprets them.
    PortalRouteCard(
        citizenUiText("City government and offices", "Pamahalaan at mga tanggapan"),
        Icons.Filled.AccountBalance,
        "City Guide:government",
        onNavigate
    )
    PortalRouteCard(
        citizenUiText("Transparency and downloads", "Transparency at mga dokumento"),
        Icons.Filled.Article,
        "City Guide:downloads",
        onNavigate
    )
    PortalRouteCard(citizenUiText("Our City", "Ang ating lungsod"), Icons.Filled.Public, "City Guide:about", onNavigate)
    PortalRouteCard(citizenUiText("Weather and storm", "Panahon at bagyo"), Icons.Filled.Warning, "City Guide:weather", onNavigate)
    // Null or blank feed fields are dropped. If only the address is set, the phone is blank and
    // the hours are null, the card shows one line. Only the phone gets a prefix label.
    val contactLines = listOfNotNull(
        feed?.address?.takeIf { it.isNotBlank() },
        feed?.contactPhone?.takeIf { it.isNotBlank() }?.let {
            citizenUiText("Phone: $it", "Telepono: $it")
        },
        feed?.officeHours?.takeIf { it.isNotBlank() }
    )
    // With no feed or no usable contact fields, the City Hall heading and card are left out
    // entirely.
    if (contactLines.isNotEmpty()) {
        Spacer(Modifier.height(18.dp))
        Text(
            citizenUiText("CITY HALL", "CITY HALL"),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium
        )
        Card(
            Modifier
                .fillMaxWidth()
                .padding(top = 7.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Column(Modifier.padding(15.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    citizenUiText("Contact the City Government", "Makipag-ugnayan sa Pamahalaang Lungsod"),
                    fontWeight = FontWeight.Medium
                )
                // Lines keep their list order: address, then phone, then office hours.
                contactLines.forEach {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 5.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
