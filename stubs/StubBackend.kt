// Stand-in for the MyDasma backend (api.php and the pages beside it), which can't be had here.
// One small HTTPS server on port 443 of the address the hosts file gives the placeholder names
// (127.0.0.1 unless MYDASMA_STUB_ADDRESS says otherwise) answers every one of them; each answer is
// computed from the request and the in-memory state in StubState.
package com.telberel.mydasma.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

/** Handles one routed request. Throw [StubRejection] to refuse it. */
typealias StubHandler = (StubCall) -> StubReply

object StubBackend {
    // Another class loader (a second Robolectric sandbox) may hold the port; its stopper is kept
    // where every loader can see it.
    private const val STOPPER_PROPERTY = "com.telberel.mydasma.stubs.stop"

    private var server: HttpsServer? = null

    /** Every read and write of the state happens under this object's lock. */
    var state = StubState().apply { seedPublicContent() }
        private set

    private val actions = mutableMapOf<String, StubHandler>()
    private val pages = mutableMapOf<String, StubHandler>()

    init {
        // Each part of the backend adds its routes here, once.
        StubAuthActions.register(this)
        StubPublicActions.register(this)
        StubPortalActions.register(this)
        StubDocumentActions.register(this)
        StubRequestActions.register(this)
        StubAccountActions.register(this)
        StubRequestFilingActions.register(this)
        StubResidentActions.register(this)
        StubNotificationActions.register(this)
    }

    /** Routes `api.php?action=<name>`. */
    @Synchronized
    fun action(name: String, handler: StubHandler) {
        actions[name] = handler
    }

    /** Routes another page by its file name, e.g. "city_weather.php", on any of the hosts. */
    @Synchronized
    fun page(fileName: String, handler: StubHandler) {
        pages[fileName] = handler
    }

    /** Starts the server once per class loader; later calls return the running instance. */
    @Synchronized
    fun start(): StubBackend {
        if (server != null) return this
        (System.getProperties()[STOPPER_PROPERTY] as? Runnable)?.run()
        val context = StubTls.serverContext()
        val created = HttpsServer.create(InetSocketAddress(InetAddress.getByName(StubTls.hostNames.first()), 443), 32)
        created.httpsConfigurator = HttpsConfigurator(context)
        created.createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        created.executor = Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "mydasma-stub-backend").apply { isDaemon = true }
        }
        created.start()
        server = created
        System.getProperties()[STOPPER_PROPERTY] = Runnable { stop() }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Forgets every account, token, mail and notification and restores the city's content. */
    @Synchronized
    fun reset() {
        state = StubState().apply { seedPublicContent() }
    }

    /** An account as if it had registered; verified unless told otherwise. */
    @Synchronized
    fun seedAccount(
        email: String,
        password: String,
        fullName: String = "",
        barangay: String = "",
        emailVerified: Boolean = true,
        residentStatus: String? = null,
    ): StubAccount = state.createAccount(email, password, fullName, barangay, emailVerified).also {
        it.residentStatus = residentStatus
        if (residentStatus == "Approved") it.officialResidentNumber = "GT-%06d".format(it.id)
    }

    @Synchronized
    fun account(email: String): StubAccount? = state.accountByEmail(email)

    /** A request the account filed earlier; returns its reference. */
    @Synchronized
    fun seedRequest(email: String, kind: String, title: String, status: String = "Submitted"): String {
        val account = state.accountByEmail(email) ?: throw IllegalArgumentException("No account $email")
        return state.fileRequest(account, kind, title, status).reference
    }

    /** Makes every access token of the account expired, so its next call needs a refresh. */
    @Synchronized
    fun expireAccessTokens(email: String) {
        val account = state.accountByEmail(email) ?: return
        state.accessTokens.values.filter { it.accountId == account.id }
            .forEach { it.expiresAtMillis = state.now() - 1 }
    }

    /** Refuses every refresh token of the account, so its next refresh ends the session. */
    @Synchronized
    fun revokeRefreshTokens(email: String) {
        val account = state.accountByEmail(email) ?: return
        state.refreshTokens.values.filter { it.accountId == account.id }.forEach { it.revoked = true }
    }

    /** Moves the server's clock forward; tokens expire by it. */
    @Synchronized
    fun advanceClock(millis: Long) {
        state.clockOffsetMillis += millis
    }

    /** Mail the server "sent", newest last. */
    @Synchronized
    fun outbox(email: String): List<StubMail> = state.outbox.filter { it.to.equals(email, ignoreCase = true) }

    /** What following the newest verification link in the outbox does. */
    @Synchronized
    fun confirmEmailVerification(email: String): Boolean {
        val account = state.accountByEmail(email) ?: return false
        if (outbox(email).none { it.subject == StubAuthActions.VERIFY_SUBJECT }) return false
        account.emailVerified = true
        return true
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val call = readCall(exchange)
            synchronized(this) {
                if (state.outage) throw StubRejection(503, "MyGenTri is temporarily unavailable. Please try again later.", "unavailable")
                val handler = if (call.fileName == "api.php") actions[call.action] else pages[call.fileName]
                handler?.invoke(call) ?: StubReply.rejection(404, "This MyGenTri service is not available.", "not_found")
            }
        } catch (refusal: StubRejection) {
            StubReply.rejection(refusal.status, refusal.message.orEmpty(), refusal.code, refusal.purgeLocalWork)
        } catch (failure: Exception) {
            StubReply(500, JSONObject().put("ok", false).put("error", "The server could not complete the request.").toString())
        }
        val bytes = reply.bytes ?: reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (reply.status == 304) {
            exchange.sendResponseHeaders(304, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun readCall(exchange: HttpExchange): StubCall {
        val raw = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        // A WebView's form post (the portal handoff) comes url-encoded.
        val form = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        val body = if (raw.isBlank()) JSONObject() else if (form) JSONObject(StubCall.parseQuery(raw)) else runCatching { JSONObject(raw) }
            .getOrElse { throw StubRejection(400, "The request body is not valid JSON.", "invalid_json") }
        val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
        return StubCall(
            method = exchange.requestMethod,
            host = headers["host"].orEmpty().substringBefore(':'),
            path = exchange.requestURI.rawPath,
            query = StubCall.parseQuery(exchange.requestURI.rawQuery),
            bearer = headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim(),
            headers = headers,
            body = body,
        )
    }
}
