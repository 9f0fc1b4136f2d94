/*
 * Defines the four fixed news tabs, each with a short visible label and a longer spoken label.
 */
package com.telberel.mydasma

sealed class CitizenNewsTab(val label: String, val spokenLabel: String) {
    data object CITY_UPDATES : CitizenNewsTab("City Updates", "City Website updates")
    /**
     * Shown as "Barangay" but spoken as "Barangay announcements".
     */
    data object ANNOUNCEMENTS : CitizenNewsTab("Barangay", "Barangay announcements")
    data object GOVERNMENT_ACTIONS : CitizenNewsTab("Gov’t Actions", "Government actions")
    data object TRANSPARENCY_REPORTS : CitizenNewsTab("Public Records", "Public records")
}
