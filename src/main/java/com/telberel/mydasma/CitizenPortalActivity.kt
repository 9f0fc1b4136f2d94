/*
 * Hosts the resident web portal for the signed-in account inside a WebView, opening it by POSTing
 * a handoff form and binding everything to the account id and session identity read from the
 * secure store at creation. onCreate either opens a still-valid pending ticket or calls
 * requestFreshEntry, which fetches a new handoff through SessionRefreshCoordinator and then calls
 * open. open builds a new WebView, wires its navigation, error, camera and file callbacks, and
 * posts the handoff once cookies are cleared. Fetch, load, HTTP and TLS failures all reach
 * showNetworkFailure, which puts a retry panel over the page area. For the link and recovery
 * destinations, form text is snapshotted by injected script and saved through the checkpoint
 * queue, with restore or reconcile dialogs at most once per opened page, and most callbacks first
 * check owned() and that their WebView is still the current browser, so callbacks from replaced
 * views or a changed account have no effect.
 */
package com.telberel.mydasma

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * At most one WebView is current at a time: open replaces browser, and `=== browser` comparisons
 * are how callbacks from older views are recognised and dropped.
 */
class CitizenPortalActivity : ComponentActivity() {
    /**
     * Portal section to show, accepted only from the set profile, link, recovery, exceptions,
     * history and hcsm. Only link and recovery get text checkpoints, the message listener and the
     * saved-work wording.
     */
    private var destination = "profile"
    /**
     * open can run several times, so this keeps a second back callback from being registered on
     * each rebuild.
     */
    private var backCallbackInstalled = false
    /**
     * Frame currently set as content; showNetworkFailure inserts its panel here, and creates and
     * installs a frame when this is still null.
     */
    private var pageLayout: LinearLayout? = null
    private var recoveryPanel: LinearLayout? = null
    /**
     * The scroll wrapper, not the card, is what gets removed from the frame when a page finishes
     * or a newer failure panel replaces this one.
     */
    private var recoveryScroll: ScrollView? = null
    /**
     * Buttons on the failure panel; requestFreshEntry disables them all so a second tap cannot
     * start another fetch while one is running.
     */
    private val recoveryButtons = mutableListOf<Button>()
    private var recoveryStatusText: TextView? = null
    private var browser: WebView? = null
    /**
     * Ticket the current page was opened with. After the handoff POST its token and proof are
     * blanked; onDestroy sets it to null, which makes captureText return early.
     */
    private var ticket: PendingCitizenPortalTicket? = null
    /**
     * Placeholder shown while the portal opens; removed when a failure panel appears and dropped
     * when open builds a new frame.
     */
    private var openingView: View? = null
    /**
     * Restore dialogs are offered once per opened page; open resets this to false.
     */
    private var restoreOffered = false
    /**
     * Raw JSON of the last snapshot chosen for saving, so an identical snapshot is not saved
     * twice. Cleared by open and by discard.
     */
    private var lastCaptured = ""
    /**
     * URL of the current main-frame page; onReceivedSslError compares the failing URL with it to
     * tell main-frame TLS errors from sub-resource ones.
     */
    private var mainFrameUrl: String? = null
    /**
     * The one page camera request waiting on the system prompt, kept with the view and URL it came
     * from.
     */
    private var pendingCameraRequest: CameraRequest? = null
    /**
     * While the system prompt is up, every new page camera request is denied; only the prompt's
     * result callback clears this.
     */
    private var cameraPromptInFlight = false
    @Volatile private var formPostObserved = false
    /**
     * Once set, onPageFinished ignores later loads and camera requests are refused until open
     * resets it.
     */
    private var pageFailed = false
    private var lastFailure: CitizenPortalFailure? = null
    /**
     * Tracks fresh-entry attempts; while one is in flight, WebView error and finish callbacks are
     * ignored and camera requests are refused.
     */
    private val retryGate = CitizenPortalRetryGate()
    /**
     * Session identity and account id captured in onCreate; owned() compares the vault against
     * these, so once the stored session belongs to another account the activity stops acting and
     * closes. An owner of 0 means none was found.
     */
    private var expectedIdentity: String? = null
    private var owner = 0L
    private val chrome by lazy { CitizenPortalChrome(this) }
    private val handler = Handler(Looper.getMainLooper())
    // Snapshots the form text once per second while the activity is resumed.
    private val poll = object : Runnable {
        override fun run() {
            captureText()
            // Reschedules itself; onResume removes any queued copy before posting, so only one
            // chain of captures runs.
            handler.postDelayed(this, 1_000L)
        }
    }
    private val vault by lazy { SecureSessionStore(applicationContext) }
    private val checkpoint by lazy { CitizenPortalCheckpointStore(applicationContext) }
    /**
     * Checkpoint storage work is submitted here instead of running inline; anything that touches
     * views afterwards is posted back to the main handler.
     */
    private val checkpointQueue = CitizenPortalCheckpointQueue()
    private val language: String
        get() = resources.configuration.locales[0]?.language.orEmpty()

    private fun message(key: String) = NativeStatusMessages.text(language, key)

    /**
     * Answers the WebView file chooser with the picked document. Only content: URIs are passed on,
     * so any other scheme or a cancel answers null, and the callback is cleared so it is answered
     * once.
     */
    private val chooseEvidence = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        fileResult?.onReceiveValue(uri?.takeIf { it.scheme == "content" }?.let { arrayOf(it) })
        fileResult = null
    }
    private var fileResult: ValueCallback<Array<Uri>>? = null
    /**
     * Finishes the pending page request after the system prompt returns. The request is re-checked
     * because the page, browser or account may have changed while the prompt was up; granting
     * needs the user's yes, that check and the permission really held. Help is shown only when the
     * user refused a request that was still allowed.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPromptInFlight = false
        val request = pendingCameraRequest
        pendingCameraRequest = null
        if (request == null) return@registerForActivityResult
        val allowed = cameraRequestAllowed(request)
        if (granted && allowed && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // runCatching keeps an exception from grant or deny from escaping the result callback.
            runCatching { request.request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) }
        } else {
            runCatching { request.request.deny() }
            if (!granted && allowed) showCameraPermissionHelp()
        }
    }

    /**
     * Ties a page's camera request to the WebView and URL it came from, so it can be refused if
     * the page changed before the prompt answered.
     */
    private data class CameraRequest(
        val request: PermissionRequest,
        val view: WebView,
        val page: String
    )

    /**
     * True only with a ticket, an owned session, no failed page, no retry in flight, the activity
     * at least STARTED, the request's view still current at the URL it asked from, and
     * CitizenPortalCameraPolicy accepting the entry URL, page, origin and requested resources.
     */
    private fun cameraRequestAllowed(pending: CameraRequest): Boolean {
        val entry = ticket ?: return false
        return owned() && !pageFailed && !retryGate.inFlight() && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            browser === pending.view && pending.view.url == pending.page &&
            CitizenPortalCameraPolicy.allows(
                entry.handoff.entryUrl,
                pending.page,
                pending.request.origin.toString(),
                pending.request.resources.toSet()
            )
    }

    /**
     * Denies and forgets the request waiting on the prompt; called on navigation, page start and
     * browser teardown. cameraPromptInFlight stays set, so new requests keep being denied until
     * the prompt's result arrives.
     */
    private fun cancelCameraRequest() {
        val pending = pendingCameraRequest ?: return
        pendingCameraRequest = null
        runCatching { pending.request.deny() }
    }

    private fun showCameraPermissionHelp() {
        if (!owned()) return
        // Dialog text here is inline: "fil" or "tl" selects Tagalog, and every other language code
        // gets English.
        val tagalog = language in setOf("fil", "tl")
        AlertDialog.Builder(this)
            .setTitle(if (tagalog) "Pahintulot sa camera" else "Camera permission")
            .setMessage(
                if (tagalog) {
                    "Payagan ang Camera sa Settings > Apps > MyGenTri > Permissions. Pagbalik, pindutin muli ang camera sa form."
                } else {
                    "Allow Camera in Settings > Apps > MyGenTri > Permissions. Return here and tap the camera in the form again."
                }
            )
            .setNegativeButton(if (tagalog) "Mamaya" else "Later", null)
            .setPositiveButton(if (tagalog) "Buksan ang settings" else "Open settings") { _, _ ->
                runCatching {
                    // runCatching keeps a device without this settings screen from crashing the
                    // button handler.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
            }
            .show()
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before anything reads resources, so the language chosen
        // there is what later string lookups see.
        super.attachBaseContext(CitizenLanguagePreferences.wrapBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A secure window keeps portal content out of screenshots and non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Destination comes first from the pending ticket, then from saved state, then from the
        // launching intent; an empty result fails the set check below.
        val ticket = PendingCitizenPortal.take()
        destination = ticket?.destination
            ?: savedInstanceState?.getString("portal_destination")
            ?: intent.getStringExtra("portal_destination").orEmpty()
        expectedIdentity = vault.sessionIdentity()
        owner = vault.sessionAccountId() ?: 0L
        // The portal is refused when no account or identity is stored, the destination is unknown,
        // saved state belongs to another account, or a fresh launch (no ticket, no saved state)
        // names another owner. Example: saved portal_owner 7 while the vault now holds account 9
        // leads to showRecovery.
        if (owner <= 0L || expectedIdentity == null || destination !in setOf("profile", "link", "recovery", "exceptions", "history", "hcsm") ||
            (savedInstanceState != null && savedInstanceState.getLong("portal_owner") != owner) ||
            (ticket == null && savedInstanceState == null && intent.getLongExtra("portal_owner", 0L) != owner)) {
            showRecovery()
            return
        }
        // This first frame closes directly; open later installs a frame whose back action asks
        // first.
        val layout = chrome.frame(message("portal_back")) { finish() }.also { pageLayout = it }
        openingView = chrome.opening(message("portal_restoring")).also {
            layout.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(layout)
        // The pending ticket is used only if it matches the stored identity, has not expired and
        // its handoff is valid for the configured API base; otherwise a new handoff is fetched.
        if (ticket != null && ticket.identity == expectedIdentity &&
            ticket.expiresAtMillis > System.currentTimeMillis() &&
            ticket.handoff.validFor(BuildConfig.API_BASE_URL)
        ) {
            open(ticket)
        } else {
            requestFreshEntry()
        }
    }

    /**
     * Fetches a new handoff for target and opens it. retryGate.begin returns an attempt or null,
     * and null means nothing is done. Each path that ends the attempt reports it to
     * retryGate.complete, with true only when the result may still be shown.
     */
    private fun requestFreshEntry(target: String = destination) {
        if (target !in setOf("profile", "link", "recovery", "exceptions", "history", "hcsm")) return
        val attempt = retryGate.begin(owned()) ?: return
        // Kept so that a result arriving after another open replaced the browser is dropped.
        val previousBrowser = browser
        previousBrowser?.isEnabled = false
        recoveryButtons.forEach { it.isEnabled = false }
        recoveryStatusText?.append("\n\n" + CitizenPortalNetworkPolicy.text(language, "opening"))
        // Saves the current form text before the page may be replaced.
        captureText()
        val queued = checkpointQueue.submit {
            // The job is posted to the main looper before it touches views or lifecycleScope.
            handler.post {
                if (!owned()) {
                    retryGate.complete(attempt, false)
                    if (!isFinishing) finish()
                    return@post
                }
                if (browser !== previousBrowser) {
                    retryGate.complete(attempt, false)
                    return@post
                }
                lifecycleScope.launch {
                    // With no stored session the attempt ends and the activity closes.
                    var session = vault.readSession() ?: run {
                        retryGate.complete(attempt, false)
                        finish()
                        return@launch
                    }
                    try {
                        val client = ApiClient(BuildConfig.API_BASE_URL)
                        // `session` is reassigned in refresh, so onRefreshed rotates from the session
                        // that was actually refreshed. A failed rotation throws
                        // CancellationException, which is handled as a session failure below.
                        val handoff = SessionRefreshCoordinator().execute(
                            attemptedSession = session,
                            currentSession = vault::readSession,
                            request = { client.residentPortalHandoff(target, it, language) },
                            refresh = { refreshedFrom ->
                                session = refreshedFrom
                                client.refresh(
                                    refreshedFrom.refreshToken,
                                    vault.deviceId(),
                                    vault.refreshOperationId(refreshedFrom)
                                )
                            },
                            onRefreshed = {
                                if (!vault.rotateSession(session, it)) throw CancellationException("Account changed")
                            },
                            onAuthoritativeSessionEnd = {
                                vault.lockForReauthentication(it.purgeLocalWork)
                                EncryptedDashboardCache(applicationContext).clearAuthenticated()
                                MyDasmaNotifications.clearAccountNotifications(applicationContext)
                            },
                            sessionIdentity = vault::sessionIdentity
                        )
                        // Checked again after the suspension, because the account may have changed
                        // while the request ran.
                        if (!owned()) {
                            retryGate.complete(attempt, false)
                            if (!isFinishing) finish()
                            return@launch
                        }
                        // A false result from complete means the attempt no longer counts, and a
                        // changed browser means a newer page took over; either way this handoff is
                        // dropped.
                        if (!retryGate.complete(attempt, true) || browser !== previousBrowser) return@launch
                        if (!handoff.validFor(BuildConfig.API_BASE_URL)) {
                            // lastFailure is cleared first so the sticky-TLS check in
                            // showNetworkFailure does not swallow this session failure.
                            lastFailure = null
                            showNetworkFailure(CitizenPortalFailure(CitizenPortalFailureKind.SESSION, formPostObserved))
                            return@launch
                        }
                        destination = target
                        // Expiry is now plus expiresIn seconds; for example, expiresIn 120 gives a
                        // ticket good for 120000 ms from now.
                        open(PendingCitizenPortalTicket(handoff, expectedIdentity, System.currentTimeMillis() + handoff.expiresIn * 1_000L, target))
                    } catch (error: CancellationException) {
                        val stillOwned = owned()
                        if (retryGate.complete(attempt, stillOwned) && stillOwned && browser === previousBrowser) {
                            lastFailure = null
                            showNetworkFailure(CitizenPortalFailure(CitizenPortalFailureKind.SESSION, formPostObserved))
                        }
                        if (!stillOwned && !isFinishing) finish()
                        throw error
                    } catch (error: Exception) {
                        val stillOwned = owned()
                        if (!stillOwned) {
                            retryGate.complete(attempt, false)
                            if (!isFinishing) finish()
                            return@launch
                        }
                        if (!retryGate.complete(attempt, true) || browser !== previousBrowser) return@launch
                        // SSL errors become a TLS failure and API failures with a status code
                        // become an HTTP failure. Anything else, or a null mapping, falls back to
                        // a main-frame network failure using the current connectivity, whose
                        // result is taken as non-null.
                        val failure = when (error) {
                            is SSLException -> CitizenPortalNetworkPolicy.tls(true, formPostObserved)
                            is ApiFailure -> error.statusCode?.let {
                                CitizenPortalNetworkPolicy.http(true, it, formPostObserved)
                            }
                            else -> null
                        } ?: CitizenPortalNetworkPolicy.network(true, connectionAvailable(), formPostObserved)!!
                        lastFailure = null
                        showNetworkFailure(failure)
                    }
                }
            }
        }
        // If the queue refused the job, the attempt is ended here since nothing else will end it.
        if (!queued) retryGate.complete(attempt, false)
    }

    /**
     * Three-valued: null when state cannot be read (no ACCESS_NETWORK_STATE, no manager, or any
     * exception), false with no active network or no capabilities, otherwise whether the active
     * network reports internet capability.
     */
    private fun connectionAvailable(): Boolean? = runCatching {
        if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(ConnectivityManager::class.java) ?: return null
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrNull()

    /**
     * Shows a failure panel over the page area. TLS failures are sticky: while a TLS failure is
     * showing, later failures are ignored, which is why fresh-entry results clear lastFailure
     * before calling here.
     */
    private fun showNetworkFailure(failure: CitizenPortalFailure) {
        if (!owned() || pageFailed && lastFailure?.kind == CitizenPortalFailureKind.TLS) return
        pageFailed = true
        lastFailure = failure
        // An HTTP error leaves the loaded page as it is; other kinds stop the load.
        if (failure.kind != CitizenPortalFailureKind.HTTP) browser?.stopLoading()
        // Re-enables the browser that requestFreshEntry disabled, so the page stays usable under
        // the panel.
        browser?.isEnabled = true
        // When a submit may have gone through on link or recovery, the stored checkpoint is marked
        // through markAmbiguous; handleSnapshot shows the reconcile dialog whenever a read
        // checkpoint is ambiguous.
        if (failure.submissionMayHaveCompleted &&
            destination in setOf("link", "recovery")
        ) {
            // Copied into locals so the queued job uses the values current when the failure
            // happened.
            val accountId = owner
            val identity = expectedIdentity
            val targetDestination = destination
            checkpointQueue.submit {
                checkpoint.markAmbiguous(accountId, identity, targetDestination)
            }
        }
        val layout = pageLayout ?: chrome.frame(message("portal_back")) { finish() }.also {
            pageLayout = it
            setContentView(it)
        }
        openingView?.let(layout::removeView)
        openingView = null
        // The previous panel is removed first, so at most one failure panel is in the frame.
        recoveryScroll?.let(layout::removeView)
        recoveryButtons.clear()
        val panel = chrome.card().also { card ->
            card.addView(chrome.heading())
            recoveryStatusText = chrome.text("").apply {
                // The message key is the failure kind in lower case, e.g. TLS looks up "tls" and
                // SESSION looks up "session".
                text = CitizenPortalNetworkPolicy.text(language, failure.kind.name.lowercase())
                card.addView(this)
            }
            if (failure.submissionMayHaveCompleted) {
                recoveryStatusText?.append("\n\n" + CitizenPortalNetworkPolicy.text(language, "ambiguous"))
            }
            recoveryStatusText?.append(
                "\n\n" + CitizenPortalNetworkPolicy.text(
                    language,
                    if (destination in setOf("link", "recovery")) "saved_work" else "unsaved_work"
                )
            )
            // A polite live region lets screen readers announce the text appended when a retry
            // starts.
            recoveryStatusText?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            chrome.action(
                CitizenPortalNetworkPolicy.text(language, "retry")
            ) { requestFreshEntry() }.also { retry ->
                recoveryButtons += retry
                chrome.addAction(card, retry)
            }
            // Offers the history section to check a possibly completed submit; not shown when
            // history is already the destination.
            if (failure.submissionMayHaveCompleted && destination != "history") {
                chrome.action(
                    CitizenPortalNetworkPolicy.text(language, "check_status"),
                    false
                ) { requestFreshEntry("history") }.also { status ->
                    recoveryButtons += status
                    chrome.addAction(card, status)
                }
            }
        }
        val scroll = chrome.scroll(panel)
        recoveryPanel = panel
        recoveryScroll = scroll
        // Inserted at index 1, or 0 when the frame is empty, with weight 1 so it shares the
        // remaining height with the other weighted child.
        layout.addView(
            scroll,
            minOf(1, layout.childCount),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )
    }

    /**
     * Releases the current view. browser is cleared first so late callbacks from the old view fail
     * their `=== browser` checks; a waiting file chooser is answered null; the old view is
     * blanked, its history and cache wiped, then destroyed.
     */
    private fun destroyBrowser() {
        cancelCameraRequest()
        val old = browser
        browser = null
        fileResult?.onReceiveValue(null)
        fileResult = null
        if (old != null) {
            old.stopLoading()
            old.loadUrl("about:blank")
            old.clearHistory()
            old.clearCache(true)
            old.destroy()
        }
    }

    /**
     * False while finishing or destroyed, or when the vault no longer holds the session for this
     * owner and identity.
     */
    private fun owned(): Boolean =
        !isFinishing && !isDestroyed && vault.ownsAccountSession(owner, expectedIdentity)

    /**
     * Dead-end screen for a refused start: it offers only going back, with no retry.
     */
    private fun showRecovery() {
        val layout = chrome.frame(message("portal_back")) { finish() }
        layout.addView(chrome.scroll(chrome.card().also { panel ->
            panel.addView(chrome.heading())
            panel.addView(chrome.text(message("portal_reopen"), centered = true))
            chrome.addAction(
                panel,
                chrome.action(message("portal_back")) { finish() }
            )
        }), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
    }

    /**
     * Opens the portal with a handoff ticket: rejects wrong identity, expired or invalid handoffs,
     * then builds a new WebView and page frame.
     */
    private fun open(entry: PendingCitizenPortalTicket) {
        if (!owned() || entry.identity != expectedIdentity) return
        if (entry.expiresAtMillis <= System.currentTimeMillis() ||
            !entry.handoff.validFor(BuildConfig.API_BASE_URL)
        ) {
            showNetworkFailure(CitizenPortalFailure(CitizenPortalFailureKind.SESSION, formPostObserved))
            return
        }
        // Everything tied to the previous page is reset so snapshots, failures and restore offers
        // start fresh.
        destroyBrowser()
        ticket = entry
        restoreOffered = false
        lastCaptured = ""
        formPostObserved = false
        pageFailed = false
        lastFailure = null
        recoveryPanel = null
        recoveryScroll = null
        recoveryStatusText = null
        openingView = null
        recoveryButtons.clear()
        mainFrameUrl = entry.handoff.entryUrl
        // On the portal page, back asks before leaving, because unsent form text may be lost.
        val layout = chrome.frame(message("portal_back")) { confirmClose() }.also { pageLayout = it }
        val view = WebView(this).also { browser = it }
        view.settings.apply {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            safeBrowsingEnabled = true
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        // The checkpoint message channel exists only for the two destinations that keep text, and
        // only where WebView supports the listener.
        if (destination in setOf("link", "recovery") &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            val parsed = Uri.parse(entry.handoff.entryUrl)
            // Origin is scheme plus encoded authority, so a port in the entry URL is part of it.
            val entryOrigin = "${parsed.scheme}://${parsed.encodedAuthority}"
            WebViewCompat.addWebMessageListener(
                view,
                "MyDasmaCheckpointPort",
                setOf(entryOrigin)
            ) { currentBrowser, message, sourceOrigin, isMainFrame, _ ->
                val page = currentBrowser.url ?: return@addWebMessageListener
                val payload = message.data ?: return@addWebMessageListener
                // Messages count only from the main frame of the entry origin (a trailing slash on
                // the reported origin is ignored), from the current browser, while owned, on a
                // page the navigation policy allows. These never trigger a restore offer.
                if (!isMainFrame || sourceOrigin.toString().trimEnd('/') != entryOrigin ||
                    currentBrowser !== browser || !owned() ||
                    !CitizenPortalNavigationPolicy.allows(entry.handoff.entryUrl, page)
                ) return@addWebMessageListener
                handleSnapshot(payload, page, offerRestore = false)
            }
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning true cancels the navigation; blocked main-frame navigations also tell
                // the user, blocked sub-frame ones are silent.
                val blocked = !CitizenPortalNavigationPolicy.allows(entry.handoff.entryUrl, request.url.toString())
                if (blocked && request.isForMainFrame) {
                    Toast.makeText(this@CitizenPortalActivity, message("portal_blocked"), Toast.LENGTH_LONG).show()
                }
                // An allowed main-frame navigation on the current view drops any pending camera
                // request, because it belonged to the page being left.
                if (!blocked && request.isForMainFrame && webView === browser) {
                    cancelCameraRequest()
                    mainFrameUrl = request.url.toString()
                }
                return blocked
            }

            // Sets formPostObserved when CitizenPortalNetworkPolicy.isFormPost accepts the
            // main-frame flag, the method and whether the path equals the entry path. Requests
            // from stale views or to URLs outside the policy are ignored.
            private fun observeFormPost(webView: WebView, request: WebResourceRequest) {
                if (webView !== browser ||
                    !CitizenPortalNavigationPolicy.allows(entry.handoff.entryUrl, request.url.toString())
                ) return
                val path = request.url.path
                val entryPath = Uri.parse(entry.handoff.entryUrl).path
                if (CitizenPortalNetworkPolicy.isFormPost(
                        request.isForMainFrame,
                        request.method,
                        path == entryPath
                    )
                ) formPostObserved = true
            }

            // Used only to watch requests; returning null lets WebView load everything itself.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                observeFormPost(view, request)
                return null
            }

            override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
                // A new page start drops any camera request from the page before it.
                if (webView === browser) cancelCameraRequest()
                if (webView === browser && owned() && !retryGate.inFlight() &&
                    CitizenPortalNavigationPolicy.allows(entry.handoff.entryUrl, url)
                ) {
                    // mainFrameUrl is not updated while a retry runs or for URLs outside the
                    // navigation policy.
                    mainFrameUrl = url
                }
            }

            override fun onReceivedError(
                webView: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Errors from stale views, while not owned, or during a retry are ignored; the
                // policy returns null for errors that should not show a panel.
                if (webView !== browser || !owned() || retryGate.inFlight()) return
                observeFormPost(webView, request)
                CitizenPortalNetworkPolicy.network(
                    request.isForMainFrame,
                    connectionAvailable(),
                    formPostObserved
                )?.let(::showNetworkFailure)
            }

            override fun onReceivedHttpError(
                webView: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                if (webView !== browser || !owned() || retryGate.inFlight()) return
                observeFormPost(webView, request)
                CitizenPortalNetworkPolicy.http(
                    request.isForMainFrame,
                    errorResponse.statusCode,
                    formPostObserved
                )?.let(::showNetworkFailure)
            }

            override fun onReceivedSslError(webView: WebView, sslHandler: SslErrorHandler, error: SslError) {
                // The SSL handler is always cancelled, even for stale views, so no load ever
                // proceeds past a certificate error.
                sslHandler.cancel()
                if (webView !== browser || !owned() || retryGate.inFlight()) return
                // Only an error on the current main-frame URL is passed as a main-frame TLS
                // failure.
                CitizenPortalNetworkPolicy.tls(error.url == mainFrameUrl, formPostObserved)
                    ?.let(::showNetworkFailure)
            }

            // A clean finish on an allowed URL removes any failure panel. For link and recovery
            // the checkpoint script is injected, and once it has run the first capture may offer a
            // restore.
            override fun onPageFinished(webView: WebView, url: String) {
                if (webView !== browser || pageFailed || !owned() || retryGate.inFlight() ||
                    !CitizenPortalNavigationPolicy.allows(entry.handoff.entryUrl, url)) return
                recoveryScroll?.let(layout::removeView)
                recoveryPanel = null
                recoveryScroll = null
                recoveryButtons.clear()
                if (destination !in setOf("link", "recovery")) return
                // The script is read from assets on the main thread at every qualifying page
                // finish.
                val script = assets.open("citizen_portal_checkpoint.js")
                    .bufferedReader().use { it.readText() }
                webView.evaluateJavascript(script) {
                    if (owned()) captureText(offerRestore = true)
                }
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            // Denies when a prompt is already up, a request is pending, or the request fails
            // cameraRequestAllowed. Grants directly if the app already holds camera permission;
            // otherwise the request waits while the system prompt is launched, and a launch
            // failure denies it.
            override fun onPermissionRequest(request: PermissionRequest) {
                val pending = CameraRequest(request, view, view.url.orEmpty())
                if (cameraPromptInFlight || pendingCameraRequest != null ||
                    !cameraRequestAllowed(pending)
                ) {
                    request.deny()
                    return
                }
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    return
                }
                pendingCameraRequest = pending
                cameraPromptInFlight = true
                try {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                } catch (_: RuntimeException) {
                    cameraPromptInFlight = false
                    cancelCameraRequest()
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // A request the page withdrew is forgotten without being denied again.
                if (pendingCameraRequest?.request === request) pendingCameraRequest = null
            }
            // Requests from stale views are answered null and refused. Only one chooser can wait:
            // an older callback is answered null before being replaced, and the picker is limited
            // to PDF, JPEG, PNG and WebP.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                if (webView !== browser || !owned()) {
                    filePathCallback.onReceiveValue(null)
                    return false
                }
                fileResult?.onReceiveValue(null)
                fileResult = filePathCallback
                chooseEvidence.launch(arrayOf("application/pdf", "image/jpeg", "image/png", "image/webp"))
                return true
            }
        }
        layout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
        // The callback is bound to this activity's lifecycle and registered once across rebuilds.
        if (!backCallbackInstalled) {
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = confirmClose()
            })
            backCallbackInstalled = true
        }
        // Cookies are cleared before the handoff POST. The callback checks ownership, the current
        // view and expiry again, since time has passed; an expired ticket becomes a session
        // failure instead of a POST.
        CookieManager.getInstance().removeAllCookies {
            if (owned() && view === browser) {
                if (entry.expiresAtMillis <= System.currentTimeMillis()) {
                    showNetworkFailure(
                        CitizenPortalFailure(CitizenPortalFailureKind.SESSION)
                    )
                    return@removeAllCookies
                }
                val body = entry.handoff.formBody()
                view.postUrl(entry.handoff.entryUrl, body)
                // Wipe the posted body and drop the posted tokens from the kept ticket.
                body.fill(0)
                this.ticket = entry.copy(handoff = entry.handoff.copy(token = "", proof = ""))
            }
        }
    }

    /**
     * Asks the injected script for a snapshot. Returns quietly with no browser, ticket or URL,
     * when not owned, outside link and recovery, or on a URL outside the policy.
     */
    private fun captureText(offerRestore: Boolean = false) {
        val view = browser ?: return
        val pending = ticket ?: return
        val page = view.url ?: return
        if (!owned() || destination !in setOf("link", "recovery") ||
            !CitizenPortalNavigationPolicy.allows(pending.handoff.entryUrl, page)
        ) {
            return
        }
        // If the script object is missing the result is the text null, which fails JSON parsing in
        // handleSnapshot and is dropped.
        view.evaluateJavascript(
            "window.__mydasmaTextCheckpoint ? window.__mydasmaTextCheckpoint.snapshot() : null"
        ) { raw -> if (view === browser) handleSnapshot(raw, page, offerRestore) }
    }

    /**
     * Validates a snapshot from the page script, saves it when it qualifies, and on the first
     * capture of a page decides between reconcile, no-restore and restore dialogs. Storage work
     * runs on the checkpoint queue; dialogs are posted back to the main thread.
     */
    private fun handleSnapshot(raw: String, page: String, offerRestore: Boolean) {
        val view = browser ?: return
        // Queued work keeps the destination this snapshot was taken for.
        val destination = destination
        // Snapshots over 30000 characters, from another URL, or outside link and recovery are
        // dropped.
        if (!owned() || view.url != page || raw.length > 30_000 ||
            destination !in setOf("link", "recovery")
        ) return
        // Read now, before the queued save, and handed to save with the other values.
        val snapshotGeneration =
            checkpoint.generation(owner, destination)
        val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val completion = parsed.optJSONObject("completion")
        val rawBasis = parsed.optString("basis")
        // A basis over 16000 characters drops the whole snapshot.
        if (rawBasis.length > 16_000) return
        val basisDocument = runCatching { JSONObject(rawBasis) }.getOrNull()
        val expectedPath = if (destination == "link") "citizen_resident_profile.php" else "citizen_account_recovery.php"
        // A non-empty basis must name the expected page and the current URL must end in that same
        // file; e.g. on link both must be citizen_resident_profile.php. An empty basis skips this
        // check but can never be saved.
        if (rawBasis.isNotEmpty() &&
            (basisDocument?.optString("path") != expectedPath || Uri.parse(page).lastPathSegment != expectedPath)
        ) return
        val basis = CitizenPortalCheckpointPolicy.basis(rawBasis)
        val dirty = parsed.optBoolean("dirty")
        val submitted = parsed.optBoolean("submitted")
        // The page reported a submit, so later failures say the submission may have completed.
        if (submitted) formPostObserved = true
        val shouldOfferRestore = offerRestore && !restoreOffered
        if (shouldOfferRestore) restoreOffered = true
        val valueObject = parsed.optJSONObject("values")
        // Only string-valued fields are kept; numbers, booleans and nulls are dropped.
        val values = valueObject?.keys()?.asSequence()?.filter { valueObject.opt(it) is String }
            ?.associateWith { valueObject.optString(it) } ?: emptyMap()
        // Accepted only as exactly 32 lowercase hex characters; anything else gives an empty
        // digest.
        val parsedSubmissionId = parsed.optString("submissionId")
            .takeIf { it.matches(Regex("[0-9a-f]{32}")) }
        val submissionDigest = parsedSubmissionId?.let(CitizenPortalCheckpointPolicy::basis).orEmpty()
        val metadata = basisDocument?.optJSONObject("metadata")
        val action = metadata?.optString("action").orEmpty()
        // Saving is allowed only for the actions listed for each destination; a missing action is
        // an empty string and never matches.
        val allowedSafetyAction = action in if (destination == "link") {
            setOf("resident_claim_submit", "resident_claim_correct")
        } else {
            setOf("submit", "correct", "reconfirm")
        }
        // A snapshot is saved only with a basis, an edited or submitted form, new content, an
        // allowed action and at least one string value.
        val save = rawBasis.isNotEmpty() && (dirty || submitted) &&
            raw != lastCaptured && allowedSafetyAction && values.isNotEmpty()
        // caseId comes from claim_id for link and recovery_id for recovery; a missing key or
        // missing metadata gives 0, as does a missing row_version.
        val bindingValue = CitizenPortalAttempt(
            action = action,
            caseId = metadata?.optLong(
                if (destination == "link") "claim_id" else "recovery_id",
                0L
            ) ?: 0L,
            rowVersion = metadata?.optLong("row_version", 0L) ?: 0L,
            submissionDigest = submissionDigest
        )
        // Updated on the main thread before the job is queued, so the next poll sees this snapshot
        // as already captured.
        if (save) lastCaptured = raw
        checkpointQueue.submit {
            // A confirmed completion retires the checkpoint and clears formPostObserved, but only
            // if the same view is still current, then nothing else runs.
            if (completion != null && checkpoint.retireConfirmed(owner, expectedIdentity, destination, completion)) {
                handler.post { if (browser === view) formPostObserved = false }
                return@submit
            }
            // A submit reported without a basis cannot be saved, so the checkpoint is marked
            // ambiguous instead.
            if (submitted && rawBasis.isEmpty()) {
                checkpoint.markAmbiguous(owner, expectedIdentity, destination)
            }
            if (save) {
                checkpoint.save(owner, expectedIdentity, destination, basis, values, snapshotGeneration, submitted, bindingValue)
            }
            if (!shouldOfferRestore) return@submit
            val saved = checkpoint.read(owner, destination)
            handler.post {
                // The dialog is skipped if nothing was stored, the session changed, or the page
                // moved on while the read ran.
                if (saved == null || !owned() || view.url != page) return@post
                // Clears the stored checkpoint, lets the next snapshot save again, and tells the
                // page script the draft was handled.
                fun discard() {
                    if (!owned()) return
                    checkpointQueue.submit {
                        checkpoint.clear(owner, destination)
                    }
                    lastCaptured = ""
                    view.evaluateJavascript(
                        "window.__mydasmaTextCheckpoint && window.__mydasmaTextCheckpoint.acknowledge()",
                        null
                    )
                }
                // A form already being edited is left alone unless the stored checkpoint is
                // ambiguous.
                if (dirty && !saved.ambiguous) return@post
                // An ambiguous checkpoint or a submitted form is never restored; the user can view
                // the saved text, discard it, or keep editing.
                if (saved.ambiguous || submitted) {
                    AlertDialog.Builder(this)
                        .setTitle(message("portal_reconcile_title"))
                        .setMessage(message("portal_reconcile_message"))
                        .setNeutralButton(message("view_saved_text")) { _, _ -> showSavedText(saved) }
                        .setPositiveButton(message("discard")) { _, _ -> discard() }
                        .setNegativeButton(message("keep_editing"), null)
                        .show()
                    return@post
                }
                // A basis that differs from the stored one means the server form changed, so only
                // discard or keep editing is offered.
                if (saved.basis != basis) {
                    val tagalog = language in setOf("fil", "tl")
                    AlertDialog.Builder(this)
                        .setTitle(message("portal_restore_title"))
                        .setMessage(
                            if (tagalog) {
                                "Nagbago ang form sa server. Hindi maibabalik ang lumang draft sa bagong detalye. Suriin ang kasalukuyang form."
                            } else {
                                "The server form changed. The older draft cannot be restored over newer details. Review the current form."
                            }
                        )
                        .setPositiveButton(message("discard")) { _, _ -> discard() }
                        .setNegativeButton(message("keep_editing"), null)
                        .show()
                    return@post
                }
                AlertDialog.Builder(this)
                    .setTitle(message("portal_restore_title"))
                    .setMessage(message("portal_restore_message"))
                    .setNegativeButton(message("discard")) { _, _ -> discard() }
                    .setPositiveButton(message("restore")) { _, _ ->
                        if (owned() && view.url == page) {
                            // restorePayload's result is placed straight into the script text as
                            // the restore argument.
                            view.evaluateJavascript(
                                "window.__mydasmaTextCheckpoint && window.__mydasmaTextCheckpoint.restore(${checkpoint.restorePayload(saved, rawBasis)})",
                                null
                            )
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * Lists saved fields with underscores turned into spaces, e.g. "home_address" shows as "home
     * address" above its value.
     */
    private fun showSavedText(saved: CitizenPortalTextCheckpoint) {
        if (!owned()) return
        val text = TextView(this).apply {
            // Padding values are raw pixels.
            setPadding(24, 16, 24, 16)
            this.text = saved.values.entries.joinToString("\n\n") { (field, value) ->
                "${field.replace('_', ' ')}\n$value"
            }
        }
        AlertDialog.Builder(this)
            .setTitle(message("view_saved_text"))
            .setView(ScrollView(this).apply { addView(text) })
            .setPositiveButton(message("portal_back"), null)
            .show()
    }

    /**
     * Saves the current text, then stores the destination and owner that onCreate checks against
     * the vault on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        captureText()
        outState.putString("portal_destination", destination)
        outState.putLong("portal_owner", owner)
        super.onSaveInstanceState(outState)
    }
    override fun onResume() {
        super.onResume()
        // A null identity means onCreate refused the start, so only a changed session closes the
        // activity here.
        if (expectedIdentity != null && !owned()) {
            finish()
            return
        }
        // Removing first keeps a single capture chain when resume happens more than once.
        handler.removeCallbacks(poll)
        handler.post(poll)
    }
    override fun onPause() {
        // Captures before polling stops, so the last edits are queued while the page still exists.
        captureText()
        handler.removeCallbacks(poll)
        super.onPause()
    }
    private fun confirmClose() {
        // Text is captured before the dialog so it is saved whether or not the user leaves.
        captureText()
        AlertDialog.Builder(this)
            .setTitle(message("portal_leave_title"))
            .setMessage(message("portal_leave_message"))
            .setNegativeButton(message("keep_editing"), null)
            .setPositiveButton(message("leave")) { _, _ -> finish() }
            .show()
    }
    override fun onDestroy() {
        // The retry gate and checkpoint queue are shut before the browser goes; then cookies are
        // cleared and flushed so nothing from the portal session stays stored.
        retryGate.cancel()
        checkpointQueue.close()
        handler.removeCallbacks(poll)
        ticket = null
        destroyBrowser()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        super.onDestroy()
    }
}
