/*
 * Maps news tabs to destination strings and back, and reuses that pair as a Saver so a selected
 * tab is stored as its string.
 */
package com.telberel.mydasma

import androidx.compose.runtime.saveable.Saver

fun CitizenNewsTab.newsDestination(): String = when (this) {
    CitizenNewsTab.ANNOUNCEMENTS -> "News:announcements"
    CitizenNewsTab.CITY_UPDATES -> "News:city-updates"
    CitizenNewsTab.GOVERNMENT_ACTIONS -> "News:government-actions"
    // TRANSPARENCY_REPORTS uses "public-records", a string that does not follow the tab's name.
    CitizenNewsTab.TRANSPARENCY_REPORTS -> "News:public-records"
}

// Unknown destinations fall back to the announcements tab.
fun citizenNewsTabForDestination(destination: String): CitizenNewsTab = when (destination) {
    "News:government-actions" -> CitizenNewsTab.GOVERNMENT_ACTIONS
    "News:city-updates" -> CitizenNewsTab.CITY_UPDATES
    "News:public-records" -> CitizenNewsTab.TRANSPARENCY_REPORTS
    else -> CitizenNewsTab.ANNOUNCEMENTS
}

/**
 * Each of the four tabs restores to itself; ANNOUNCEMENTS gets there through the fallback branch
 * because its string has no case of its own.
 */
val CitizenNewsTabSaver = Saver<CitizenNewsTab, String>(
    save = { it.newsDestination() },
    restore = ::citizenNewsTabForDestination,
)
