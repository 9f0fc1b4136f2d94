/*
 * Turns a push message's string data map into a PublicCitywideAlert, or null if any check fails:
 * unknown keys, a scope whose destination and priority don't match, a malformed notification key
 * or reference, or blank or oversized text. parse also requires expires_at to fall inside a
 * delivery window around nowSeconds. parseCached skips that window check, so a stored alert can be
 * checked again without regard to the clock.
 */
package com.telberel.mydasma

object PublicCitywidePushPolicy {
    const val EMERGENCY_TOPIC = "mydasma_citywide_emergency_v1"
    const val IMPORTANT_TOPIC = "mydasma_citywide_important_v1"

    private const val MAX_FUTURE_SECONDS = 24L * 60L * 60L
    private const val MAX_CLOCK_SKEW_SECONDS = 5L * 60L
    private val allowedFields = setOf(
        "scope",
        "notification_key",
        "destination",
        "title",
        "body",
        "reference",
        "priority",
        "expires_at"
    )

    fun parse(data: Map<String, String>, nowSeconds: Long): PublicCitywideAlert? =
        validate(data, nowSeconds, requireDeliveryWindow = true)

    fun parseCached(data: Map<String, String>): PublicCitywideAlert? =
        validate(data, nowSeconds = 0L, requireDeliveryWindow = false)

    private fun validate(
        data: Map<String, String>,
        nowSeconds: Long,
        requireDeliveryWindow: Boolean
    ): PublicCitywideAlert? {
        // A single key outside allowedFields rejects the whole message, while missing keys are
        // caught by the later checks.
        if (data.keys.any { it !in allowedFields }) return null
        val emergency = when (data["scope"]) {
            "citywide_emergency" -> true
            "citywide_important" -> false
            else -> return null
        }
        // Scope fixes both of the next fields: an emergency needs destination "emergency" and
        // priority "high", and an important alert needs "news" and "normal".
        if (data["destination"] != if (emergency) "emergency" else "news") return null
        if (data["priority"] != if (emergency) "high" else "normal") return null

        val notificationKey = data["notification_key"].orEmpty()
        if (!notificationKey.matches(Regex("citywide_broadcast:[1-9][0-9]*"))) return null
        notificationKey.substringAfter(':').toLongOrNull() ?: return null
        val reference = data["reference"]?.toLongOrNull()
            ?.takeIf { it > 0L } ?: return null
        val expiresAt = data["expires_at"]?.toLongOrNull() ?: return null
        if (expiresAt <= 0L) return null
        // The window runs from after now to 24 h plus 5 min of skew ahead; with nowSeconds 1000,
        // expires_at 87700 passes and 87701 fails.
        if (requireDeliveryWindow && (
                expiresAt <= nowSeconds || expiresAt > nowSeconds + MAX_FUTURE_SECONDS + MAX_CLOCK_SKEW_SECONDS
        )) return null

        val title = data["title"].orEmpty().trim()
        val body = data["body"].orEmpty().trim()
        // Length limits apply to the trimmed text.
        if (title.isBlank() || title.length > 220 || body.isBlank() || body.length > 1000) return null

        return PublicCitywideAlert(notificationKey, title, body, reference, expiresAt, emergency)
    }
}
