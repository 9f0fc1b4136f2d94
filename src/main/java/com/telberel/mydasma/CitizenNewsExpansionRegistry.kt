/*
 * Tracks which keys are expanded in a Compose state set, replacing the whole immutable set on each
 * change rather than mutating it.
 */
package com.telberel.mydasma

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class CitizenNewsExpansionRegistry {
    private var expandedKeys by mutableStateOf(emptySet<String>())

    fun isExpanded(key: String): Boolean = key in expandedKeys

    fun expand(key: String) {
        // The membership check skips building a new set when nothing would change; collapse below
        // does the same.
        if (key !in expandedKeys) {
            expandedKeys = expandedKeys + key
        }
    }

    fun collapse(key: String) {
        if (key in expandedKeys) {
            expandedKeys = expandedKeys - key
        }
    }
}
