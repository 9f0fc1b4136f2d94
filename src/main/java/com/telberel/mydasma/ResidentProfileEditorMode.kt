/*
 * Picks full profile editing, a selective correction, or status-only changes.
 */
package com.telberel.mydasma

internal enum class ResidentProfileEditorMode {
    FULL_PROFILE,
    SELECTIVE_CORRECTION,
    STATUS_ONLY,
}
