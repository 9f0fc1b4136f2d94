/*
 * Pairs an updated subscription state with whether a subscription request should now be sent.
 */
package com.telberel.mydasma

data class PublicTopicSyncDecision(
    val state: PublicTopicSubscriptionState,
    val shouldRequest: Boolean
)
