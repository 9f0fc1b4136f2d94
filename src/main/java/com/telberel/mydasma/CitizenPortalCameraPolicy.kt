package com.telberel.mydasma

import java.net.URI

/**
 * Decides whether the portal may receive camera access from Android's WebChromeClient.
 *
 * Only a lone camera request is accepted, from the portal's own https origin, while the
 * resident profile page next to the entry page is shown. Microphone or any additional
 * resource is rejected.
 */
object CitizenPortalCameraPolicy {

    const val VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE"

    fun allows(
        entryUrl: String,
        pageUrl: String,
        requestOrigin: String,
        resources: Set<String>,
    ): Boolean { return try {
        // Exact set equality, so a request that adds the microphone or any other resource to the
        // camera is rejected.
        if (resources != setOf(VIDEO_CAPTURE) || !CitizenPortalNavigationPolicy.allows(entryUrl, pageUrl)) return false
        val entry = URI(entryUrl)
        val current = URI(pageUrl)
        // The page must sit in the entry page's directory; for an entry path "/portal/index.php"
        // only "/portal/citizen_resident_profile.php" passes.
        if (current.path != entry.path.substringBeforeLast('/') + "/citizen_resident_profile.php") return false
        val requester = URI(requestOrigin)
        requester.scheme == "https" &&
            requester.host.equals(entry.host, ignoreCase = true) &&
            port(requester) == port(entry) &&
            requester.rawUserInfo == null &&
            requester.rawQuery == null &&
            requester.rawFragment == null &&
            requester.path.orEmpty() in setOf("", "/")
    } catch (_: Throwable) {
        // A malformed URI or a missing host throws, which denies access.
        false
    } }

    private fun port(uri: URI): Int =
        if (uri.port == -1) 443 else uri.port
}
