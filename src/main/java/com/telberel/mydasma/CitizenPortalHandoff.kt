/*
 * Holds a portal handoff, checks it against the API URL with validFor, and turns its token and
 * proof into a UTF-8 form body with formBody.
 */
package com.telberel.mydasma

import java.net.URI
import java.net.URLEncoder
import kotlin.text.Charsets

internal data class CitizenPortalHandoff(
    val entryUrl: String,
    val token: String,
    val proof: String,
    val audience: String,
    val expiresIn: Int,
    val language: String = "en",
) {
    /**
     * The locale is only ever fil or en, so any other language value, such as tl, sends en.
     */
    fun formBody(): ByteArray =
        ("token=${URLEncoder.encode(token, "UTF-8")}" +
            "&request_proof=${URLEncoder.encode(proof, "UTF-8")}" +
            "&locale=${if (language == "fil") "fil" else "en"}")
            .toByteArray(Charsets.UTF_8)

    /**
     * A malformed URI throws inside runCatching and getOrDefault turns that into false.
     */
    fun validFor(apiUrl: String): Boolean = runCatching {
        val api = URI(apiUrl)
        val entry = URI(entryUrl)
        // The entry must sit beside the API script: for API path /api/v1/app.php it must be
        // /api/v1/mobile_portal_handoff.php.
        val entryPath = "${api.path.substringBeforeLast('/')}/mobile_portal_handoff.php"
        api.scheme == "https" && entry.scheme == "https" &&
            api.host == entry.host && api.port == entry.port &&
            entry.path == entryPath && entry.rawQuery == null &&
            entry.rawFragment == null && entry.rawUserInfo == null &&
            audience == "android-workflow-v1" && expiresIn in 1..60 &&
            token.matches(Regex("[0-9a-f]{64}")) &&
            proof.matches(Regex("[0-9a-f]{64}")) && token != proof
    }.getOrDefault(false)
}
