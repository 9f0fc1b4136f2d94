package com.telberel.mydasma

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.telberel.mydasma.stubs.StubBackend
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ResidentPortalTest.PostingWebView::class])
class ResidentPortalTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule {
        seedAccount("ana@example.com", "Correct-Horse-7", fullName = "Ana Cruz", residentStatus = "Needs Citizen Resubmission")
            .profileSource = "barangay_records"
        seedAccount("ben@example.com", "Another-Pass-9", fullName = "Ben Reyes", residentStatus = "For Review")
            .accountLinkPending = true
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Robolectric's WebView loads nothing: this one keeps what the activity asks it to post. */
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            posts += url to String(postData)
        }

        companion object {
            val posts = mutableListOf<Pair<String, String>>()
        }
    }

    // Built after the stubs/ server has set the trust store up.
    private val http by lazy { OkHttpClient.Builder().followRedirects(false).build() }

    private fun until(what: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(100)
        }
        throw AssertionError("Timed out")
    }

    /** Opens a portal form from the app and starts the activity the app asked for. */
    private fun openPortal(tapping: String): ActivityController<CitizenPortalActivity> {
        PostingWebView.posts.clear()
        // The dashboard that asks for a portal form has loaded.
        compose.awaitText("Open secure form")
        compose.tap(tapping)
        val started = shadowOf(compose.activity)
        until { started.peekNextStartedActivity() != null }
        return Robolectric.buildActivity(CitizenPortalActivity::class.java, started.nextStartedActivity).setup()
    }

    private fun CitizenPortalActivity.views(): List<View> {
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { walk(group.getChildAt(it)) }
        } ?: emptyList())
        return walk(window.decorView)
    }

    private fun CitizenPortalActivity.browser() = views().filterIsInstance<WebView>().single()

    /** What the WebView would do with the post: send it to the stubs/ server. */
    private fun send(post: Pair<String, String>) = http.newCall(
        Request.Builder().url(post.first)
            .post(post.second.toRequestBody(FormBody.Builder().build().contentType())).build()
    ).execute()

    /** The accepted ticket's redirect is followed and the form page finishes loading in [view]. */
    private fun land(view: WebView): String {
        val entry = send(PostingWebView.posts.last())
        assertEquals(303, entry.code)
        val page = Uri.parse(PostingWebView.posts.last().first).buildUpon().path(entry.header("Location")).build().toString()
        val html = http.newCall(Request.Builder().url(page).header("Cookie", entry.header("Set-Cookie")!!.substringBefore(';')).build())
            .execute().body!!.string()
        view.loadUrl(page)
        shadowOf(view).webViewClient.onPageFinished(view, page)
        // The checkpoint script ran; its answer starts the first snapshot.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        return html
    }

    /** The page's snapshot, as citizen_portal_checkpoint.js builds it from the served form. */
    private fun snapshot(view: WebView, html: String, values: Map<String, String>, dirty: Boolean) {
        val basis = Regex("data-mydasma-checkpoint=\"([^\"]*)\"").find(html)!!.groupValues[1].replace("&quot;", "\"").replace("&amp;", "&")
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("snapshot()"))
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(
            JSONObject().put("basis", basis).put("values", JSONObject(values)).put("dirty", dirty)
                .put("submitted", false).put("submissionId", "").toString()
        )
    }

    @Test
    fun serviceTabOpensTheProfileFormWithAOneUseTicket() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        val portal = openPortal("Service")
        val intent = portal.get().intent
        assertEquals("profile", intent.getStringExtra("portal_destination"))
        assertEquals(StubBackend.account("ana@example.com")!!.id, intent.getLongExtra("portal_owner", 0L))
        until { PostingWebView.posts.isNotEmpty() }
        val (url, body) = PostingWebView.posts.single()
        assertEquals("https://portal.example/sites/bims/public/mobile_portal_handoff.php", url)
        assertTrue(body, body.matches(Regex("token=[0-9a-f]{64}&request_proof=[0-9a-f]{64}&locale=en")))
        assertEquals(303, send(PostingWebView.posts.single()).code)
        // The server takes a ticket once.
        assertEquals(419, send(PostingWebView.posts.single()).code)
    }

    @Test
    fun expiredEntryShowsTheSessionPanelAndItsRetryOpensAFreshOne() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        val activity = openPortal("Service").get()
        until { PostingWebView.posts.isNotEmpty() }
        val first = PostingWebView.posts.single()
        StubBackend.advanceClock(61_000)
        val answer = send(first)
        val view = activity.browser()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(first.first)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "POST"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(view).webViewClient.onReceivedHttpError(
            view, request, WebResourceResponse("text/html", "utf-8", answer.code, "Page Expired", emptyMap(), answer.body!!.byteStream())
        )
        val texts = activity.views().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.any { it.startsWith("This secure form entry is unavailable or expired.") })
        assertTrue(texts.contains("Back"))
        activity.views().filterIsInstance<Button>().single { it.text == "Open fresh secure form" }.performClick()
        until { PostingWebView.posts.size == 2 }
        assertNotEquals(first.second, PostingWebView.posts.last().second)
        assertEquals(303, send(PostingWebView.posts.last()).code)
    }

    @Test
    fun savedLinkFormTextIsOfferedForRestoreWhenOpenedAgain() {
        compose.signInThroughUi("ben@example.com", "Another-Pass-9")
        compose.tap("Home")
        val first = openPortal("Open secure form")
        until { PostingWebView.posts.isNotEmpty() }
        val view = first.get().browser()
        val typed = mapOf("first_name" to "Ben", "last_name" to "Reyes", "resident_no" to "GT-000417", "reason" to "Moved to Santiago in 2019")
        snapshot(view, land(view), typed, dirty = true)
        first.pause().stop().destroy()

        val again = openPortal("Open secure form")
        until { PostingWebView.posts.isNotEmpty() }
        val reopened = again.get().browser()
        snapshot(reopened, land(reopened), mapOf("first_name" to "Ben", "last_name" to "Reyes"), dirty = false)
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Restore your draft?", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(reopened).lastEvaluatedJavascript.contains("Moved to Santiago in 2019"))
    }
}
