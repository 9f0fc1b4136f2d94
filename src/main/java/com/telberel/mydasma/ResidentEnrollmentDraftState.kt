/*
 * Holds a saved draft's values; hasSavedText defaults to whether values is non-empty.
 */
package com.telberel.mydasma

data class ResidentEnrollmentDraftState(
    val values: Map<String, String>,
    val savedAt: String = "",
    val revision: Long = 0L,
    val hasSavedText: Boolean = values.isNotEmpty(),
)
