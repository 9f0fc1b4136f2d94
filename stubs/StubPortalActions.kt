// Stand-in for the MyDasma backend, which can't be had here: the secure resident portal's entry.
// mobile_portal_handoff_api.php gives a signed-in account a one-use ticket, mobile_portal_handoff.php
// takes the ticket the app's WebView posts and opens a short portal session, and the resident
// profile form (citizen_resident_profile.php) is served to that session.
package com.telberel.mydasma.stubs

import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** A handoff ticket: usable once, before it expires, by the account it was issued to. */
class StubPortalTicket(
    val token: String,
    val proof: String,
    val accountId: Long,
    val destination: String,
    val expiresAtMillis: Long,
    var used: Boolean = false,
)

/** The portal's browser session that an accepted ticket opens. */
class StubPortalSession(val accountId: Long, val destination: String, val expiresAtMillis: Long)

object StubPortalActions {
    const val AUDIENCE = "android-workflow-v1"
    const val TICKET_SECONDS = 60L
    const val COOKIE = "MYGENTRI_PORTAL"
    val sessionMillis = TimeUnit.MINUTES.toMillis(20)

    /** The page each destination lands on after the handoff. */
    private val landing = mapOf(
        "profile" to "citizen_resident_profile.php",
        "link" to "citizen_resident_profile.php",
        "recovery" to "citizen_account_recovery.php",
        "exceptions" to "citizen_account_exceptions.php",
        "history" to "request_history.php",
    )

    private val state: StubState get() = StubBackend.state

    fun register(backend: StubBackend) {
        backend.page("mobile_portal_handoff_api.php", ::issueTicket)
        backend.page("mobile_portal_handoff.php", ::acceptTicket)
        backend.page("citizen_resident_profile.php", ::residentProfileForm)
    }

    private fun hex(bytes: Int = 32): String =
        java.util.HexFormat.of().formatHex(ByteArray(bytes).also(java.security.SecureRandom()::nextBytes))

    private fun issueTicket(call: StubCall): StubReply {
        if (call.method != "POST") throw StubRejection(405, "Use POST.", "method_not_allowed")
        val account = StubAuthActions.requireAccount(call)
        if (call.text("audience") != AUDIENCE) throw StubRejection(400, "This app cannot open resident forms.", "audience_invalid")
        val destination = call.text("destination")
        if (destination !in landing) throw StubRejection(422, "This resident form is not available.", "destination_invalid")
        val ticket = StubPortalTicket(hex(), hex(), account.id, destination, state.now() + TimeUnit.SECONDS.toMillis(TICKET_SECONDS))
        state.portalTickets[ticket.token] = ticket
        // The entry sits beside the API on the same https host, as the app requires.
        val entry = "https://${call.host}${call.path.substringBeforeLast('/')}/mobile_portal_handoff.php"
        return StubReply.ok(
            "handoff" to JSONObject()
                .put("entry_url", entry)
                .put("token", ticket.token)
                .put("request_proof", ticket.proof)
                .put("audience", AUDIENCE)
                .put("expires_in", TICKET_SECONDS)
        )
    }

    /** The WebView's form post: token, request_proof and locale. A ticket works once. */
    private fun acceptTicket(call: StubCall): StubReply {
        val ticket = state.portalTickets[call.text("token")]
        val proofMatches = ticket != null &&
            MessageDigest.isEqual(ticket.proof.toByteArray(), call.text("request_proof").toByteArray())
        if (call.method != "POST" || ticket == null || !proofMatches || ticket.used ||
            ticket.expiresAtMillis <= state.now() || state.account(ticket.accountId) == null
        ) {
            return page(419, "Secure form entry expired", "This secure form entry is unavailable or expired. Open a fresh entry from the app.")
        }
        ticket.used = true
        val cookie = hex()
        state.portalSessions[cookie] = StubPortalSession(ticket.accountId, ticket.destination, state.now() + sessionMillis)
        val directory = call.path.substringBeforeLast('/')
        return StubReply(
            303, "", "text/html; charset=utf-8",
            mapOf(
                "Location" to "$directory/${landing.getValue(ticket.destination)}",
                "Set-Cookie" to "$COOKIE=$cookie; Path=$directory/; Secure; HttpOnly; SameSite=Lax",
            )
        )
    }

    /** The resident form, with the basis the app's checkpoint script reads from it. */
    private fun residentProfileForm(call: StubCall): StubReply {
        val cookie = call.headers["cookie"].orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        val session = cookie?.let { state.portalSessions[it] }
        val account = session?.let { state.account(it.accountId) }
        if (session == null || account == null || session.expiresAtMillis <= state.now()) {
            return page(419, "Session expired", "Your secure form session has expired. Open a fresh entry from the app.")
        }
        val linking = session.destination == "link"
        val basis = JSONObject()
            .put("path", "citizen_resident_profile.php")
            .put("metadata", JSONObject()
                .put("action", if (linking) "resident_claim_submit" else "resident_profile_update")
                .put("claim_id", 0)
                .put("row_version", 1))
        val names = account.fullName.split(' ').filter { it.isNotBlank() }
        val form = """<form method="post" data-mydasma-checkpoint="${escape(basis.toString())}">""" +
            """<input name="first_name" value="${escape(names.firstOrNull().orEmpty())}">""" +
            """<input name="last_name" value="${escape(names.drop(1).joinToString(" "))}">""" +
            """<input name="resident_no" value=""><textarea name="reason"></textarea>""" +
            """<button type="submit">${if (linking) "Link my record" else "Save profile"}</button></form>"""
        return page(200, if (linking) "Link your resident record" else "Resident profile", form)
    }

    private fun escape(value: String) = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")

    private fun page(status: Int, title: String, body: String) = StubReply(
        status,
        "<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>",
        "text/html; charset=utf-8",
    )
}
