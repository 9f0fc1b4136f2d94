/*
 * Builds and filters the data shown in the city guide. The helpers merge paged entry lists, format
 * entry metadata lines, pick entries for a saved module, and map route keys to native screens.
 * Outgoing links are checked against a fixed host set: trustedCityPortalUrl accepts only HTTPS
 * addresses on those hosts, and cityPortalSearchUrl sends its result through the same check. For
 * filtering, text is normalised to lowercase words before entries are deduplicated and matched.
 */
package com.telberel.mydasma

import java.net.URI
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Hosts are compared after trailing dots are trimmed and the host is lowercased, so entries here
 * must be lowercase and without a trailing dot.
 */
private val TrustedCityPortalHosts = setOf(
    "app-maker.example",
    "generaltrias.gov.ph",
    "www.generaltrias.gov.ph",
    "www.egovcityofgeneraltrias.ph",
    "www.gentriseno.com",
)

internal fun appendCityPortalCollectionPage(
    current: CityPortalCollectionPage,
    next: CityPortalCollectionPage,
): CityPortalCollectionPage {
    // Throws IllegalArgumentException unless the pages are consecutive with the same size, for
    // example page 2 after page 1, both of size 20.
    require(next.page == current.page + 1 && next.pageSize == current.pageSize) {
        "City Guide pages must be consecutive and use the same page size."
    }
    // The result keeps next's page fields, and distinctBy keeps the earlier copy of a repeated id.
    // For example, ids [1,2] then [2,3] give [1,2,3], with entry 2 taken from current.
    return next.copy(entries = (current.entries + next.entries).distinctBy { it.id })
}

internal fun cityPortalEntryMetadata(
    entry: CityPortalEntry,
    filipino: Boolean = false,
): List<String> {
    // For bidding and procurement entries, endAt is labelled as a deadline rather than an end.
    val deadlineLabel = if (entry.type in setOf("bidding", "procurement")) {
        if (filipino) "Takdang oras" else "Deadline"
    } else {
        if (filipino) "Pagtatapos" else "Ends"
    }
    // Lines come in this fixed order, and any blank field is dropped instead of printed empty.
    return listOf(
        entry.eyebrow.takeIf(String::isNotBlank),
        entry.referenceNo.takeIf(String::isNotBlank)?.let { "${if (filipino) "Sanggunian" else "Reference"}: $it" },
        entry.officeName.takeIf(String::isNotBlank)?.let { "${if (filipino) "Tanggapan" else "Office"}: $it" },
        entry.location.takeIf(String::isNotBlank)?.let { "${if (filipino) "Lokasyon" else "Location"}: $it" },
        entry.startAt.takeIf(String::isNotBlank)?.let { "${if (filipino) "Simula" else "Starts"}: ${publicRecordTimestampLabel(it)}" },
        entry.endAt.takeIf(String::isNotBlank)?.let { "$deadlineLabel: ${publicRecordTimestampLabel(it)}" },
        entry.publishedAt.takeIf(String::isNotBlank)?.let { "${if (filipino) "Nai-publish" else "Published"}: ${publicRecordTimestampLabel(it)}" },
    ).filterNotNull()
}

internal fun cityPortalSavedModulePreview(feed: CityPortalFeed, moduleKey: String): List<CityPortalEntry> {
    val entries = uniqueCityPortalEntries(feed.entries)
    // The downloads module ignores module configuration and returns every unique entry that has a
    // document.
    if (moduleKey == "downloads") return entries.filter(CityPortalEntry::hasDocument)
    val types = feed.modules.firstOrNull { it.key == moduleKey }?.contentTypes.orEmpty()
    // An unknown module key, or a module with no content types, yields nothing instead of every
    // entry.
    if (types.isEmpty()) return emptyList()
    return entries.filter { it.type in types }
}

internal fun trustedCityPortalUrl(value: String): String? {
    val raw = value.trim()
    // The code < 32 test already covers CR and LF, so any control character rejects the value.
    if (raw.isBlank() || raw.any { it == '\r' || it == '\n' || it.code < 32 }) return null
    // A malformed URI makes the constructor throw, which turns into null.
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    if (!uri.userInfo.isNullOrBlank()) return null
    // A port of -1 means none was given, so only the default port or an explicit 443 passes.
    if (uri.port !in setOf(-1, 443)) return null
    // A URI with no host, such as an opaque one, becomes an empty string and fails the host check.
    val host = uri.host?.trimEnd('.')?.lowercase(Locale.ROOT).orEmpty()
    if (host !in TrustedCityPortalHosts) return null
    // Returns the ASCII form, with non-ASCII characters percent-escaped.
    return uri.toASCIIString()
}

internal fun cityPortalSearchUrl(apiBaseUrl: String, rawQuery: String): String? {
    // The query is trimmed and then cut to 80 characters.
    val trimmed = rawQuery.trim().take(80)
    if (trimmed.isBlank()) return null
    val base = apiBaseUrl.toHttpUrlOrNull() ?: return null
    if (base.pathSegments.lastOrNull() != "api.php") return null
    return base.newBuilder()
        .removePathSegment(base.pathSegments.lastIndex)
        .addPathSegment("city_search.php")
        .setQueryParameter("q", trimmed)
        .build().toString()
        .let(::trustedCityPortalUrl)
}

/**
 * Matching ignores case and surrounding spaces, and several keys share one route.
 */
internal fun cityPortalNativeRoute(value: String): CityPortalNativeRoute? = when (value.trim().lowercase(Locale.ROOT)) {
    "service_request" -> CityPortalNativeRoute.SERVICE_REQUEST
    "services" -> CityPortalNativeRoute.SERVICES
    "complaint" -> CityPortalNativeRoute.COMPLAINT
    "emergency", "directory" -> CityPortalNativeRoute.EMERGENCY
    "requests", "request_history" -> CityPortalNativeRoute.REQUESTS
    "news", "updates" -> CityPortalNativeRoute.NEWS
    else -> null
}

/**
 * Runs of non-letter, non-digit characters become one space, so " Water/Power  Office! " becomes
 * "water power office".
 */
private fun String.normalizedPortalText(): String =
    trim().lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

internal fun uniqueCityPortalEntries(entries: List<CityPortalEntry>): List<CityPortalEntry> =
    entries.filter { it.id > 0L && it.title.isNotBlank() }.distinctBy { it.id }

internal fun filterCityPortalEntries(
    entries: List<CityPortalEntry>,
    query: String = "",
    groups: Set<String> = emptySet(),
    excludedTitles: Set<String> = emptySet(),
): List<CityPortalEntry> {
    val normalizedQuery = query.normalizedPortalText()
    val normalizedGroups = groups.mapTo(mutableSetOf(), String::normalizedPortalText)
    val normalizedExclusions = excludedTitles.mapTo(mutableSetOf(), String::normalizedPortalText)
    return uniqueCityPortalEntries(entries).filter { entry ->
        val groupMatch = normalizedGroups.isEmpty() || entry.group.normalizedPortalText() in normalizedGroups
        val excluded = entry.title.normalizedPortalText() in normalizedExclusions
        // The query is a substring match on the joined, normalised fields, so a match can span two
        // adjacent fields. A blank query matches every entry.
        val queryMatch = normalizedQuery.isBlank() || listOf(
            entry.title, entry.eyebrow, entry.summary, entry.referenceNo, entry.officeName, entry.location, entry.typeLabel,
        ).joinToString(" ").normalizedPortalText().contains(normalizedQuery)
        // Groups and excluded titles must match exactly after normalisation, and an empty group
        // set allows every group.
        groupMatch && !excluded && queryMatch
    }
}
