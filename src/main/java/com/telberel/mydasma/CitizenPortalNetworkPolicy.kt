/*
 * Maps page load errors into CitizenPortalFailure values and supplies the English or Filipino
 * recovery text. The network, http and tls mappers return null when the error is not for the main
 * frame, so subresource failures produce no failure. Each mapper passes the submitted flag through
 * unchanged.
 */
package com.telberel.mydasma

import java.util.Locale

internal object CitizenPortalNetworkPolicy {
    /**
     * Only a known disconnection gives OFFLINE. A null, meaning unknown, is reported as NETWORK,
     * just like true.
     */
    fun network(mainFrame: Boolean, connected: Boolean?, submitted: Boolean) =
        if (!mainFrame) null else CitizenPortalFailure(
            if (connected == false) CitizenPortalFailureKind.OFFLINE
            else CitizenPortalFailureKind.NETWORK,
            submitted,
        )

    /**
     * Statuses outside 400..599 give null. 401, 403 and 419 become SESSION, while any other error
     * status, for example 500 or 404, becomes HTTP.
     */
    fun http(mainFrame: Boolean, status: Int, submitted: Boolean) =
        if (!mainFrame || status !in 400..599) null else CitizenPortalFailure(
            if (status in setOf(401, 403, 419)) CitizenPortalFailureKind.SESSION
            else CitizenPortalFailureKind.HTTP,
            submitted,
        )

    /**
     * Unlike http, this has no status filter, so every main-frame TLS error becomes a TLS failure.
     */
    fun tls(mainFrame: Boolean, submitted: Boolean) =
        if (!mainFrame) null
        else CitizenPortalFailure(CitizenPortalFailureKind.TLS, submitted)

    /**
     * Case is ignored, so post counts as a POST. A handoff POST is never treated as a form post.
     */
    fun isFormPost(mainFrame: Boolean, method: String, handoff: Boolean): Boolean =
        mainFrame && method.equals("POST", ignoreCase = true) && !handoff

    /**
     * Values such as fil_PH, tl-PH or FIL select Filipino: underscores become hyphens, and the
     * part before the first hyphen is lowercased and compared with fil and tl. Every other
     * language gets English.
     */
    fun text(language: String, key: String): String {
        val filipino = language.replace('_', '-').substringBefore('-')
            .lowercase(Locale.ROOT) in setOf("fil", "tl")
        // Only the listed keys are valid. Any other key throws IllegalArgumentException instead of
        // returning a blank message.
        return when (key) {
            "offline" -> if (filipino)
                "Mukhang walang koneksiyon. Kumonekta muli, saka buksan ang bagong ligtas na form."
            else "You appear to be offline. Reconnect, then open a fresh secure form."

            "opening" -> if (filipino)
                "Binubuksan ang bagong ligtas na form. Walang dating pagsusumiteng inuulit."
            else "Opening a fresh secure form. No previous submission is being repeated."

            "unsaved_work" -> if (filipino)
                "Bagong pahina ang bubuksan. Maaaring kailangang ilagay muli ang hindi na-save na detalye at piliin muli ang mga file."
            else "Reopening uses a fresh page. Unsaved entries and file selections may need to be entered again."

            "tls" -> if (filipino)
                "Hindi makumpirma ang ligtas na koneksiyon. Hinarang ang pahina. Subukan lamang muli kapag naayos ang koneksiyon o serbisyo."
            else "The secure connection could not be verified. This page was blocked. Retry only after the connection or service is fixed."

            "http" -> if (filipino)
                "Nagbalik ng error ang serbisyo. Suriin ang mensahe sa pahina. Kung kailangan, buksan ang bagong ligtas na form o bumalik sa MyGenTri."
            else "The service returned an error. Review any message on this page. If needed, open a fresh secure form or return to MyGenTri."

            "check_status" -> if (filipino) "Suriin ang Aking mga Request" else "Check My Requests"
            "retry" -> if (filipino) "Buksan ang bagong ligtas na form" else "Open fresh secure form"
            "saved_work" -> if (filipino)
                "Nananatili ang naka-encrypt na na-save na teksto. Maaaring hindi nasagip ang pinakahuling pagbabago; piliin muli ang mga file."
            else "Existing encrypted saved text is kept. The latest edits may not have been captured; files must be selected again."

            "ambiguous" -> if (filipino)
                "Maaaring nakarating na sa server ang isinumite mo. Suriin ang Aking mga Request o kasalukuyang kaso bago magsumite muli. Hindi ito awtomatikong uulitin ng app."
            else "A submission may already have reached the server. Check My Requests or the current case status before submitting again. This app will not repeat the submission."

            "network" -> if (filipino)
                "Hindi natapos ang koneksiyon. Buksan ang bagong ligtas na form kapag maayos na ang koneksiyon."
            else "The connection did not finish. Try opening a fresh secure form when the connection is stable."

            "session" -> if (filipino)
                "Hindi magamit o nag-expire ang ligtas na pagpasok sa form. Buksan itong muli; mag-sign in kung hihingin."
            else "This secure form entry is unavailable or expired. Open a fresh entry; sign in again if requested."

            else -> throw IllegalArgumentException("Unknown portal recovery message")
        }
    }
}
