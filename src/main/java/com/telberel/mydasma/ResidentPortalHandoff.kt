/*
 * Asks the server for a resident portal handoff. It posts the chosen destination with a bearer
 * token to a PHP endpoint beside the base URL, reads a size-bounded JSON reply, and builds a
 * CitizenPortalHandoff. The handoff is returned only if it passes validFor. Network work runs on
 * the IO dispatcher, and server or parse failures surface as ApiFailure, flagged when the response
 * code is 401.
 */
package com.telberel.mydasma

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiClient.residentPortalHandoff(
    destination: String,
    accessToken: String,
    language: String
): CitizenPortalHandoff = withContext(Dispatchers.IO) {
    // An unknown destination throws IllegalArgumentException through require, not ApiFailure.
    require(destination in setOf("profile", "link", "recovery", "exceptions", "history"))
    val base = baseUrl.toHttpUrlOrNull()
        ?: throw ApiFailure("Resident forms are unavailable.")
    // Only plain HTTPS base URLs without embedded credentials are accepted
    require(base.isHttps && base.username.isBlank() && base.password.isBlank())
    // Replaces the last path segment and drops the query and fragment; for example, a base path
    // /app/api.php becomes /app/mobile_portal_handoff_api.php.
    val url = base.newBuilder()
        .query(null).fragment(null)
        .removePathSegment(base.pathSegments.lastIndex)
        .addPathSegment("mobile_portal_handoff_api.php")
        .build()
    val request = Request.Builder().url(url)
        .header("Authorization", "Bearer $accessToken")
        .post(JSONObject()
            .put("audience", "android-workflow-v1")
            .put("destination", destination)
            .toString().toRequestBody(jsonType))
        .build()
    client.newCall(request).execute().use { response ->
        val data = runCatching {
            val source = response.body?.byteStream()?.use { readBoundedApiResponse(it) }.orEmpty()
            JSONObject(source)
        }.getOrNull()
        if (!response.isSuccessful || data == null || !data.optBoolean("ok")) {
            // The server's own error text is used when present; the response code and the 401 flag
            // go with it either way.
            val message = data?.optString("error").orEmpty()
            throw ApiFailure(message.ifBlank {
                "Unable to open resident forms. Try again when connected."
            }, response.code, response.code == 401)
        }
        val values = data.optJSONObject("handoff")
            ?: throw ApiFailure("The secure form entry is invalid.")
        val handoff = CitizenPortalHandoff(
            entryUrl = values.optString("entry_url"),
            token = values.optString("token"),
            proof = values.optString("request_proof"),
            audience = values.optString("audience"),
            expiresIn = values.optInt("expires_in"),
            // Both Filipino codes map to "fil"; everything else falls back to English
            language = if (language == "fil" || language == "tl") "fil" else "en"
        )
        // The parsed handoff is still rejected unless validFor accepts it for this baseUrl.
        if (!handoff.validFor(baseUrl)) throw ApiFailure("The secure form entry is invalid.")
        handoff
    }
}
