/*
 * Holds per-token topic subscription progress: the confirmed and requested flags, the failure
 * count and the retry time.
 */
package com.telberel.mydasma

data class PublicTopicSubscriptionState(
    val tokenFingerprint: String = "",
    val confirmedSubscription: Boolean? = null,
    val requestedSubscription: Boolean? = null,
    val failureCount: Int = 0,
    val retryAfterMillis: Long = 0L
)
