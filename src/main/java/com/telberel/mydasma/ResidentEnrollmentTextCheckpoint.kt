/*
 * Snapshot of a saved resident text draft; comparison is needed when it is flagged or when its
 * server basis has changed.
 */
package com.telberel.mydasma

internal data class ResidentEnrollmentTextCheckpoint(
    val values: Map<String, String>,
    val serverBasis: String,
    val expectedRevision: Long?,
    val requiresComparison: Boolean,
) {
    fun needsComparison(currentBasis: String): Boolean =
        requiresComparison || serverBasis != currentBasis
}
