/*
 * Walks the five-step document request flow (type, details, requirements, schedule, review) and
 * then the appointment actions on a filed request, under Robolectric against the stub backend.
 * openFlowAtDetails reaches step 3 and walkToReview builds on it up to a ticked consent at step 5,
 * so each test decides for itself what happens at submit. Tests read filed references and
 * appointments from StubBackend.state and change office settings such as session capacity or a
 * lost reply, always inside synchronized(StubBackend), which is the lock these tests take around
 * every access to that state.
 */
package com.telberel.mydasma

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.telberel.mydasma.stubs.StubBackend
import com.telberel.mydasma.stubs.StubDocumentActions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentRequestTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule {
        // The barangay is set on the account, and the waitlist test seeds a second account in the
        // same barangay.
        seedAccount("ana@example.com", "Correct-Horse-7", fullName = "Ana Cruz", barangay = "Santiago", residentStatus = "Approved")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Must match the consent checkbox label exactly, because tap matches whole text.
     */
    private val consent = "I have read the privacy notice and agree to the processing of my information for this request."

    /** Answers the document picker the app just opened with a small photo. */
    private fun pickPhoto() {
        // A 2048-byte temporary file; toByte wraps the index, so byte 128 holds -128.
        val photo = File.createTempFile("valid-id", ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The picker launch is answered on the UI thread through the shadow activity, with the
        // temporary file's URI as the result data.
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // createTempFile adds a random part to the name, so seeing it listed shows that this very
        // file was attached.
        compose.awaitText(photo.name)
    }

    private fun openFlowAtDetails() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        compose.tap("Home")
        compose.tap("Request a document")
        compose.awaitText("Barangay Clearance")
        compose.tap("Barangay Clearance")
        compose.tap("Continue to details")
        compose.type("House number, street or block and lot", "Blk 1 Lot 2")
        compose.type("Purpose of the request", "Employment")
        compose.type("Contact number", "09171234567")
        compose.tap("Continue to requirements")
        // Step 3 is the requirements step, where the photo has to be attached.
        compose.awaitText("Step 3 of 5")
    }

    /**
     * Stops after ticking consent at step 5 and never submits.
     */
    private fun walkToReview() {
        openFlowAtDetails()
        compose.tap("Choose photo")
        pickPhoto()
        compose.tap("Continue to schedule")
        compose.awaitText("Morning (8:00 AM - 12:00 NN)")
        compose.tap("Morning (8:00 AM - 12:00 NN)")
        compose.tap("Pay at the barangay")
        compose.tap("Continue to review")
        compose.awaitText("Step 5 of 5")
        compose.tap(consent)
    }

    /**
     * A snapshot of every filed reference, taken under the StubBackend lock.
     */
    private fun filedReferences() = synchronized(StubBackend) { StubBackend.state.requests.map { it.reference } }

    @Test
    fun allFiveStepsGiveATrackingNumberAndAppointmentPass() {
        walkToReview()
        compose.tap("Submit request")
        compose.awaitText("Tracking number")
        // single() also checks that exactly one request was filed and that its reference is the
        // tracking number on screen.
        compose.awaitText(filedReferences().single())
        assertTrue(compose.shows("Appointment pass"))
        assertTrue(compose.shows("AM-001"))
    }

    @Test
    fun continuingWithoutTheRequiredFileStaysAtStep3() {
        openFlowAtDetails()
        // Continues without choosing a photo, so the app has to block the step.
        compose.tap("Continue to schedule")
        compose.awaitText("Attach every required file before continuing.")
        assertTrue(compose.shows("Step 3 of 5"))
    }

    @Test
    fun aSlotFilledMeanwhileSendsTheFlowBackToStep4() {
        walkToReview()
        // Capacity drops to zero only after the session was picked at step 4, so the submit hits a
        // session that became full in the meantime.
        synchronized(StubBackend) { StubBackend.state.documentOffice.sessionCapacity = 0 }
        compose.tap("Submit request")
        compose.awaitText("already full", substring = true)
        compose.awaitText("Step 4 of 5")
        compose.awaitText("This session is full.")
        // A rejected submit must leave nothing filed on the server.
        assertTrue(filedReferences().isEmpty())
    }

    @Test
    fun aResubmissionAfterALostAnswerFindsTheFirstReceipt() {
        walkToReview()
        // The stub files the next request but loses its reply, so the app sees a failure although
        // one request exists.
        synchronized(StubBackend) { StubBackend.state.documentOffice.loseNextReply = true }
        compose.tap("Submit request")
        compose.awaitText("could not complete", substring = true)
        assertEquals(1, filedReferences().size)
        // The retry is expected to find the first receipt: single() proves no second request was
        // filed.
        compose.tap("Submit request")
        compose.awaitText("Tracking number")
        compose.awaitText(filedReferences().single())
    }

    /**
     * Takes the last appointment row for the reference, so if there are several the newest one is
     * read; it throws if there is none.
     */
    private fun appointmentOf(reference: String) =
        synchronized(StubBackend) { StubBackend.state.documentOffice.appointments.last { it.requestReference == reference } }

    private fun openRequest(title: String) {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        compose.awaitText(title)
        compose.tap(title)
    }

    @Test
    fun anAppointmentIsRescheduledAndThenCancelled() {
        // Seeds a clearance request that already has an appointment, so the detail screen opens on
        // its pass.
        val reference = StubDocumentActions.seedRequest("ana@example.com", "barangay_clearance", day = 0)
        openRequest("Barangay Clearance")
        compose.awaitText("Appointment pass")
        compose.tap("Reschedule")
        compose.awaitText("Afternoon (1:00 PM - 5:00 PM)")
        compose.tap("Afternoon (1:00 PM - 5:00 PM)")
        compose.tap("Confirm new schedule")
        compose.awaitText("Your appointment moved to", substring = true)
        assertEquals("PM", appointmentOf(reference).sessionCode)
        compose.tap("Cancel appointment")
        compose.type("Reason for cancelling", "I can no longer come")
        compose.tap("Confirm cancellation")
        compose.awaitText("was cancelled", substring = true)
        assertEquals("Cancelled", appointmentOf(reference).status)
    }

    @Test
    fun aFullSessionOffersTheWaitlistAndAFreedPlaceIsAccepted() {
        StubBackend.seedAccount("ben@example.com", "Correct-Horse-8", barangay = "Santiago", residentStatus = "Approved")
        // With room for one and the second account's request seeded first, the only place in the
        // session is taken before this account tries to book.
        synchronized(StubBackend) { StubBackend.state.documentOffice.sessionCapacity = 1 }
        val bens = StubDocumentActions.seedRequest("ben@example.com", "barangay_clearance", day = 0)
        val reference = StubDocumentActions.seedRequest("ana@example.com", "certificate_of_residency")
        openRequest("Certificate of Residency")
        compose.tap("Book pickup")
        compose.awaitText("This session is full.")
        compose.tap("Join waitlist")
        compose.awaitText("You joined the waitlist", substring = true)
        // Cancelling the other appointment at the office frees the place the waitlist is waiting
        // for.
        StubDocumentActions.cancelAtOffice(bens)
        // Coming back to the app reloads the dashboard, which now carries the offer.
        compose.returnUntilShown("Accept slot")
        compose.tap("Accept slot")
        compose.awaitText("Appointment pass")
        // Accepting the offer must leave this request's newest appointment confirmed.
        assertEquals("Confirmed", appointmentOf(reference).status)
    }
}
