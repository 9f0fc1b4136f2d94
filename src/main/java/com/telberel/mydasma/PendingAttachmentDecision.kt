/*
 * Possible outcomes for a pending attachment: wait for the catalog, accept, or reject for scope or
 * requirement.
 */
package com.telberel.mydasma

internal enum class PendingAttachmentDecision {
    WAIT_FOR_CATALOG,
    ACCEPT,
    REJECT_SCOPE,
    REJECT_REQUIREMENT
}
