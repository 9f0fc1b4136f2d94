/*
 * Holds one citizen notification's display text and read flag, plus optional target and
 * destination fields that default to empty strings or zero.
 */
package com.telberel.mydasma

data class CitizenNotification(
    val key: String,
    val type: String,
    val title: String,
    val message: String,
    val reference: String,
    val createdAt: String,
    val isRead: Boolean,
    val targetType: String = "",
    val targetId: Long = 0L,
    val status: String = "",
    val destinationScreen: String = "",
    val destinationHref: String = "",
    val requestKind: String = "",
)
