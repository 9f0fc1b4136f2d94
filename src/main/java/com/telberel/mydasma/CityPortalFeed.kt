/*
 * Holds one portal snapshot: site identity texts, contact details, module and entry lists, and a
 * flag marking the data stale.
 */
package com.telberel.mydasma

/**
 * Every field has a default, so a no-argument instance already carries the built-in General Trias
 * texts, with blank contacts and empty lists.
 */
data class CityPortalFeed(
    val schemaVersion: Int = 1,
    val siteName: String = "City Government of General Trias",
    val shortName: String = "General Trias",
    val tagline: String = "Official city information and public services.",
    val heroTitle: String = "Serbisyo at impormasyon para sa bawat mamamayan ng General Trias.",
    val heroSummary: String = "Access official city information, online services, announcements, public documents, and citizen assistance without signing in.",
    val address: String = "",
    val contactPhone: String = "",
    val contactEmail: String = "",
    val officeHours: String = "",
    val modules: List<CityPortalModule> = emptyList(),
    val entries: List<CityPortalEntry> = emptyList(),
    val isStale: Boolean = false
)
