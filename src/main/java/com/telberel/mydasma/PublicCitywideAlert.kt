/*
 * Holds a citywide alert tied to an announcement id, with its expiry in seconds and an emergency
 * flag.
 */
package com.telberel.mydasma

data class PublicCitywideAlert(
    val key: String,
    val title: String,
    val body: String,
    val announcementId: Long,
    val expiresAtSeconds: Long,
    val emergency: Boolean
)
