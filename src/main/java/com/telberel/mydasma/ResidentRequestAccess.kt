/*
 * Enumerates the resident request access states, ending with READY.
 */
package com.telberel.mydasma

enum class ResidentRequestAccess {
    VERIFY_EMAIL,
    COMPLETE_PROFILE,
    UPDATE_PROFILE,
    TEMPORARILY_UNAVAILABLE,
    PENDING_APPROVAL,
    APPROVED_BUT_UNAVAILABLE,
    READY
}
