/*
 * Holds one city portal entry as an immutable value; only the first eight fields are required, and
 * the rest default to empty text, false, or a null action.
 */
package com.telberel.mydasma

/**
 * Equality, hashCode and copy cover every constructor field, including action.
 */
data class CityPortalEntry(
    val id: Long,
    val slug: String,
    val type: String,
    val typeLabel: String,
    val group: String,
    val title: String,
    val eyebrow: String,
    val summary: String,
    val body: String = "",
    val referenceNo: String = "",
    val officeName: String = "",
    val location: String = "",
    val contactPhone: String = "",
    val contactEmail: String = "",
    val publishedAt: String = "",
    val startAt: String = "",
    val endAt: String = "",
    val featured: Boolean = false,
    val hasImage: Boolean = false,
    val hasDocument: Boolean = false,
    val detailUrl: String = "",
    val imageUrl: String = "",
    val documentUrl: String = "",
    val action: CityPortalAction? = null
)
