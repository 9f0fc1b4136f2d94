/*
 * One labelled point in an assistant answer, with a severity string and source ids.
 */
package com.telberel.mydasma

data class CitizenAiItem(
    val label: String,
    val text: String,
    val severity: String,
    val sourceIds: List<String>,
)
