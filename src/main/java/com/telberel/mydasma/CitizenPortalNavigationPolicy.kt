/*
 * Decides whether a navigation target stays inside the portal that an entry URL opened. The target
 * must be HTTPS on the entry's host and port. Its path must lie under the entry's directory and
 * name one of the listed pages or evidence actions. Its query must carry no session parameters.
 * Any URI that fails to parse yields false.
 */
package com.telberel.mydasma

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

internal object CitizenPortalNavigationPolicy {
    private val portalPages = setOf(
        "mobile_portal_handoff.php",
        "citizen_resident_profile.php", "citizen_account_recovery.php",
        "citizen_account_exceptions.php",
        "request_history.php", "citizen_notifications.php", "citizen_account.php",
        "citizen_logout.php", "privacy.php", "terms.php",
        "resident_account_evidence.php",
        "citizen_forgot_password.php",
        "service_request.php", "citizen_request_view.php",
        "citizen_service_hcsm.php",
        "citizen_arta_remedy.php",
        "citizen_arta_evidence.php",
        "service_arta_deadline_receipt.php",
        "service_arta_deadline_evidence.php",
    )

    fun allows(entryUrl: String, targetUrl: String): Boolean = runCatching {
        val entry = URI(entryUrl)
        val target = URI(targetUrl)
        // For entry path /portal/mobile_portal_handoff.php the root is /portal/, so target
        // /portal/privacy.php gives relative privacy.php.
        val portalRoot = entry.path.substringBeforeLast('/') + "/"
        val relative = target.path.removePrefix(portalRoot)
        val scalarForm = relative in portalPages
        val evidenceForm = relative in setOf(
            "actions/resident_account_recovery_evidence.php",
            "actions/resident_account_claim_evidence.php",
        )
        // Parameter names are decoded and lowercased, so TOKEN=x is rejected. A target with no
        // query is treated as empty and passes.
        val noSessionInLocation = (target.rawQuery ?: "").split('&').none {
            URLDecoder.decode(it.substringBefore('='), "UTF-8")
                .lowercase(Locale.ROOT) in
                setOf("token", "request_proof", "access_token", "refresh_token")
        }
        target.scheme == "https" &&
            target.host == entry.host &&
            target.port == entry.port &&
            target.rawUserInfo == null &&
            target.path.startsWith(portalRoot) &&
            (scalarForm || evidenceForm) &&
            noSessionInLocation
    }.getOrDefault(false)
}
