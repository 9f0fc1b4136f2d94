package com.telberel.mydasma

import java.util.Base64

/**
 * Storage limits for complaint evidence drafts.
 *
 * Bounds are checked before Base64 decoding.
 */
object EvidenceDraftPolicy {
    const val TTL_MILLIS = 7L * 24 * 60 * 60 * 1000
    const val MAX_FILES = 8
    const val MAX_TOTAL_BYTES = 32L * 1024 * 1024
    const val MAX_ENCODED_BYTES = 48_234_496 // Bounded before decoding.

    /**
     * Allows five minutes of clock skew ahead. An age exactly equal to the TTL is still valid.
     */
    fun validSavedTime(savedAt: Long, now: Long): Boolean =
        savedAt > 0 && savedAt <= now + 5 * 60 * 1000 && now - savedAt <= TTL_MILLIS

    /** Returns the exact accepted bundle, or null rather than accepting a malformed subset. */
    fun checked(items: List<ComplaintEvidence>): List<ComplaintEvidence>? {
        if (items.size > MAX_FILES) return null
        val normalized = mutableListOf<ComplaintEvidence>()
        var total = 0L
        items.forEach { item ->
            if (item.originalName.isBlank() || item.originalName.length > 255 ||
                item.requirementKey.length > 160 ||
                item.mimeType !in setOf("image/jpeg", "image/png", "image/webp", "image/gif", "application/pdf") ||
                item.base64Data.length > MAX_ENCODED_BYTES
            ) return null
            // One malformed item rejects the whole bundle rather than being dropped.
            val bytes = runCatching { Base64.getDecoder().decode(item.base64Data) }.getOrNull()
                ?: return null
            if (bytes.isEmpty()) return null
            total += bytes.size
            // Eight 4 MiB files reach exactly MAX_TOTAL_BYTES and pass. One byte more fails.
            if (total > MAX_TOTAL_BYTES) return null
            // sizeBytes comes from the decoded data, not from the caller.
            normalized += item.copy(sizeBytes = bytes.size.toLong())
        }
        return normalized
    }
}
