/*
 * Formats a raw timestamp for display in Manila time. An ISO timestamp with an offset is converted
 * to that zone, and a local timestamp, with a space or a T between date and time, is taken as
 * already local. Blank input gives an empty string, and unparsable input comes back trimmed.
 */
package com.telberel.mydasma

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val publicRecordZone: ZoneId = ZoneId.of("Asia/Manila")

internal fun publicRecordTimestampLabel(raw: String): String {
    val value = raw.trim()
    if (value.isBlank()) return ""
    val parsed = runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(publicRecordZone)
            .toLocalDateTime()
    }.getOrNull() ?: runCatching {
        LocalDateTime.parse(value.replace(' ', 'T'))
    }.getOrNull() ?: return value

    val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a", Locale.getDefault())
    return parsed.format(formatter) + " PHT"
}
