/*
 * Holds one evidence list per draft key, tagged with the version it was saved under, so a read
 * with any other version gives null.
 */
package com.telberel.mydasma

internal class TransientCitizenEvidenceStore {
    private val selections = mutableMapOf<String, Pair<String, List<ComplaintEvidence>>>()

    fun read(accountDraftKey: String, contextVersion: String): List<ComplaintEvidence>? =
        selections[accountDraftKey]
            ?.takeIf { it.first == contextVersion }
            ?.second

    /**
     * Overwrites any earlier entry for the key and stores the toList snapshot rather than the
     * caller's list.
     */
    fun put(
        accountDraftKey: String,
        contextVersion: String,
        files: List<ComplaintEvidence>,
    ) { selections[accountDraftKey] = contextVersion to files.toList() }

    fun clear(accountDraftKey: String) { selections.remove(accountDraftKey) }

    fun clearAll() { selections.clear() }
}
