/*
 * Drives the citizen request screens of MainActivity under Robolectric against the stub backend.
 * Each test signs in through the UI, acts on the list or a request's detail, and checks both the
 * screen and what StubRequestActions.track reports for that request on the server side. The
 * backend rule seeds one account and one complaint before the activity starts, and tests add
 * requests, office updates, statuses or evidence through the stubs before the UI steps that depend
 * on them. The openRequest and sendAction helpers chain the CitizenUi waits and taps, so each step
 * only runs once the previous screen shows.
 */
package com.telberel.mydasma

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.telberel.mydasma.stubs.StubBackend
import com.telberel.mydasma.stubs.StubRequestActions
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CitizenRequestsTest {
    /**
     * Reference of the complaint seeded in the backend rule. It is assigned during rule setup, so
     * it is only safe to read inside a test body.
     */
    private lateinit var reference: String

    /**
     * Order 0 makes this rule the outer one, so the account and complaint exist before the order-1
     * rule launches MainActivity and the app's first load already sees them.
     */
    @get:Rule(order = 0)
    val backend = StubBackendRule {
        seedAccount(EMAIL, PASSWORD, fullName = "Ana Cruz", residentStatus = "Approved")
        reference = seedRequest(EMAIL, "complaint", "Broken street light")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns only once "Timeline" shows, so whatever follows acts on the request's detail screen
     * and not on the list.
     */
    private fun openRequest(title: String) {
        compose.signInThroughUi(EMAIL, PASSWORD)
        compose.awaitText(title)
        compose.tap(title)
        compose.awaitText("Timeline")
    }

    /**
     * The message is typed only when one is given: a withdrawal sends no text, while a reply fills
     * the office message field before Send.
     */
    private fun sendAction(action: String, message: String? = null) {
        compose.tap(action)
        message?.let { compose.type("Message to the office", it) }
        compose.tap("Send")
    }

    /**
     * Polls for up to 15 seconds until no node has exactly this text; waitUntil fails the test if
     * the text is still there when time runs out.
     */
    private fun awaitGone(text: String) = compose.waitUntil(15_000) { !compose.shows(text) }

    @Test
    fun searchNarrowsTheListAndLoadMoreAppendsTheNextPage() {
        (1..21).forEach { StubBackend.seedRequest(EMAIL, "service", "Road repair $it") }
        // With these 21 requests plus the rule's complaint there are 22. The newest, "Road repair
        // 21", is expected on the first page and the older complaint only after "Load more
        // requests".
        compose.signInThroughUi(EMAIL, PASSWORD)
        compose.awaitText("Road repair 21")
        assertFalse(compose.shows("Broken street light"))
        compose.tap("Load more requests")
        compose.awaitText("Broken street light")
        // After the search, "Road repair 21" must drop out while the complaint, whose title
        // contains "street", stays in the list.
        compose.type("Search loaded requests", "street")
        compose.tap("Search")
        awaitGone("Road repair 21")
        assertTrue(compose.shows("Broken street light"))
    }

    @Test
    fun openingARequestShowsItsTimelineAndItsSecondPage() {
        // Six office updates on top of the first entry: the newest update shows first, and
        // "Request received" only appears after the earlier page is loaded.
        StubRequestActions.addOfficeUpdates(reference, 6)
        openRequest("Broken street light")
        compose.awaitText("Office update 6")
        assertFalse(compose.shows("Request received"))
        compose.tap("Load earlier updates")
        compose.awaitText("Request received")
    }

    @Test
    fun aReplyIsAddedToTheTimeline() {
        openRequest("Broken street light")
        sendAction("Reply", "The light is still off at night")
        compose.awaitText("Your reply")
        assertTrue(compose.shows("The light is still off at night"))
        // The accepted reply is expected to have raised the request's row version on the stub
        // server to 2.
        assertEquals(2, StubRequestActions.track(reference).rowVersion)
    }

    @Test
    fun anActionOnAStaleRowVersionShowsTheServersConflict() {
        openRequest("Broken street light")
        // Arranges for the office to change the status before the app's next action arrives, so
        // the row version the app holds is stale when the reply is sent.
        StubRequestActions.officeSetsStatusBeforeNextAction(reference, "In Progress")
        sendAction("Reply", "Any news?")
        compose.awaitText("This request changed since you opened it", substring = true)
        // The reply stays in its field for another try and never reaches the timeline.
        assertFalse(compose.shows("Your reply"))
    }

    @Test
    fun withdrawingHidesTheActionsItNoLongerAllows() {
        openRequest("Broken street light")
        // A withdrawal carries no message. awaitGone matches the whole text, so it waits for the
        // "Reply" action itself and is not held up by other labels that contain the word.
        sendAction("Withdraw request")
        awaitGone("Reply")
        compose.awaitText("Withdrawn by you")
        assertFalse(compose.shows("Withdraw request"))
    }

    @Test
    fun complaintFeedbackAndADocumentRatingAreRecorded() {
        // The complaint is set to Resolved before the app loads it, so the detail screen offers
        // feedback, while the Completed service request is used for the rating.
        StubRequestActions.officeSetsStatus(reference, "Resolved")
        val certificate = StubBackend.seedRequest(EMAIL, "service", "Barangay clearance", status = "Completed")
        openRequest("Broken street light")
        compose.tap("Resolved, I am satisfied")
        compose.tap("Send feedback")
        compose.awaitText("Thank you. Your feedback was recorded.")
        assertEquals("satisfied", StubRequestActions.track(reference).feedbackResponseType)
        // Goes back to the list so the second seeded request can be opened without signing in
        // again.
        compose.tap("Back to my requests")
        compose.tap("Barangay clearance")
        compose.tap("4 ★")
        compose.tap("Submit rating")
        compose.awaitText("You rated this service 4 of 5.")
        // The "4 ★" choice must reach the server as a rating of 4 on the certificate request.
        assertEquals(4, StubRequestActions.track(certificate).csmRating)
    }

    @Test
    fun anEvidenceFileOpensThroughTheFileProvider() {
        val pdf = "%PDF-1.4 evidence".toByteArray()
        StubRequestActions.addEvidence(reference, "site-report.pdf", "application/pdf", pdf)
        openRequest("Broken street light")
        compose.tap("Open site-report.pdf")
        // The file opens asynchronously, so the test polls the shadow activity until a started
        // activity is recorded before reading it.
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
        // The recorded intent wraps the view intent in EXTRA_INTENT, as a chooser intent does, so
        // the inner intent is unpacked before its URI and type are checked.
        @Suppress("DEPRECATION")
        val view = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.telberel.mydasma.fileprovider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        // The content URI's last segment names the copy under the cache's citizen-evidence folder,
        // and that copy must hold exactly the seeded bytes.
        val file = File(File(compose.activity.cacheDir, "citizen-evidence"), view.data!!.lastPathSegment!!)
        assertTrue(pdf.contentEquals(file.readBytes()))
    }

    @Test
    fun uploadedRequirementsReachTheRequestAsEvidence() {
        val pdf = "%PDF-1.4 barangay certificate".toByteArray()
        // A second request in "Needs Information" status is the one this test uploads requirements
        // to.
        val permit = StubBackend.seedRequest(EMAIL, "service", "Building permit", status = "Needs Information")
        openRequest("Building permit")
        compose.tap("Upload requirements")
        val picked = Uri.parse("content://picker.test/certificate.pdf")
        // Registers the fake picker URI with the shadow content resolver, so the app's read of it
        // returns the PDF bytes.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(pdf) }
        compose.tap("Valid ID")
        compose.tap("Add files")
        // Waits until the picker launch has been recorded, so nextStartedActivityForResult below
        // finds it.
        compose.waitForIdle()
        // Delivers the picker's answer on the UI thread under the launch's request code, so the
        // activity result registry routes it to the launcher that opened the picker. The URI is
        // sent as ClipData, as a multi-file pick returns it.
        compose.runOnUiThread {
            val started = shadowOf(compose.activity).nextStartedActivityForResult
            compose.activity.activityResultRegistry.dispatchResult(
                started.requestCode, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", picked) }
            )
        }
        // The attached file is listed under the name the app gives it, followed by the requirement
        // it was added for, and not under the picked file's name.
        compose.awaitText("evidence-1.pdf · Valid ID")
        compose.type("Message to the office", "Here is the certificate")
        compose.tap("Send")
        compose.awaitText("Open evidence-1.pdf")
        // Exactly one evidence file must have reached the request on the server, byte for byte the
        // picked PDF.
        assertTrue(pdf.contentEquals(StubRequestActions.track(permit).evidence.single().bytes))
    }

    /**
     * Credentials of the account the backend rule seeds, reused by every sign-in in these tests.
     */
    private companion object {
        const val EMAIL = "ana@example.com"
        const val PASSWORD = "Correct-Horse-7"
    }
}
