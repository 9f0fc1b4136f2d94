/*
 * Immutable value holding a stage's code, label, progress, index and outcome.
 */
package com.telberel.mydasma

internal data class FallbackRequestStage(
    val code: String,
    val label: String,
    val progress: Int,
    val index: Int,
    val outcome: String
)
