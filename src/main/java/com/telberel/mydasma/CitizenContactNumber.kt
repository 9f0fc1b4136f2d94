package com.telberel.mydasma

/**
 * Accepts common Philippine mobile formats and returns the canonical
 * +639XXXXXXXXX form; blank input gives an empty string, other input null.
 */
fun normalizeCitizenContactNumber(value: String): String? {
    // Control characters are refused before trimming, so a tab or newline at either end gives null
    // instead of being trimmed away.
    if (value.any { it.code < 32 || it.code == 127 }) return null
    if (value.length > 50) return null
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return ""
    val formatting = setOf(' ', '(', ')', '.', '-')
    val compact = trimmed.filterNot { it.isWhitespace() || it in formatting }
    return when {
        // For example, "0917 123-4567" compacts to "09171234567" and becomes "+639171234567".
        Regex("09[0-9]{9}").matches(compact) -> "+63${compact.substring(1)}"
        Regex("639[0-9]{9}").matches(compact) -> "+$compact"
        Regex("\\+639[0-9]{9}").matches(compact) -> compact
        else -> null
    }
}
