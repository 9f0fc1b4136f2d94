package com.telberel.mydasma

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.telberel.mydasma.stubs.StubBackend
import com.telberel.mydasma.stubs.StubResidentActions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResidentEnrollmentTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule { seedAccount("rosa@example.com", "Correct-Horse-7", fullName = "Rosa Lim", barangay = "Santiago") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Signs in and comes Home, where a profile still to be completed opens resident setup. */
    private fun openSetup() {
        compose.signInThroughUi("rosa@example.com", "Correct-Horse-7")
        compose.tap("Home")
    }

    /** The camera app's part: it writes a picture into the file it was given and reports success. */
    private fun takePhoto(button: String) {
        val activity = compose.activity
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.tap(button)
        compose.waitForIdle()
        val request = shadowOf(activity).nextStartedActivityForResult
        File(activity.filesDir, "document-camera").listFiles()!!.maxBy { it.lastModified() }.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        compose.awaitText("Photo taken")
    }

    private fun fillIdentityAndHome() {
        compose.awaitText("Step 1 of 3")
        compose.type("First name", "Rosa")
        compose.type("Last name", "Lim")
        compose.type("Birthdate (YYYY-MM-DD)", "1990-05-01")
        compose.tap("Female")
        compose.tap("Single")
        compose.tap("Next")
        compose.awaitText("Step 2 of 3")
        compose.tap("Register a new household")
        takePhoto("Take photo")
        compose.type("Latitude", "14.38")
        compose.type("Longitude", "120.88")
        compose.tap("Confirm pin")
        compose.awaitText("Pin confirmed")
        compose.tap("Next")
        compose.awaitText("Step 3 of 3")
    }

    private fun review() {
        takePhoto("Take photo")
        compose.tap("Self consent")
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
    }

    @Test
    fun newCitizenCompletesTheProfileSeesItPendingAndAfterApprovalRequestsOpen() {
        openSetup()
        fillIdentityAndHome()
        review()
        compose.tap("Submit profile")
        compose.awaitText("For Review")
        compose.awaitText("Profile under review")
        assertEquals("For Review", StubBackend.account("rosa@example.com")!!.residentStatus)
        StubResidentActions.approve("rosa@example.com")
        compose.returnUntilShown("You can file requests.")
    }

    @Test
    fun correctionAsksOnlyForTheNamedFieldsAndResubmitsThem() {
        openSetup()
        fillIdentityAndHome()
        review()
        compose.tap("Submit profile")
        compose.awaitText("For Review")
        StubResidentActions.requestCorrections("rosa@example.com", listOf("last_name" to "Last name"), "Your last name does not match your ID.")
        compose.tap("Home")
        compose.returnUntilShown("Your last name does not match your ID.")
        assertTrue(!compose.shows("First name"))
        compose.onAllNodes(hasText("Last name", substring = true) and hasSetTextAction())[0].performTextReplacement("Lim-Reyes")
        compose.tap("Send corrections")
        compose.awaitText("For Review")
        val enrollment = StubResidentActions.enrollmentOf(StubBackend.account("rosa@example.com")!!)!!
        assertEquals("Lim-Reyes", enrollment.values["last_name"])
        assertEquals("Rosa", enrollment.values["first_name"])
    }

    @Test
    fun serverDraftIsOfferedAfterSignInAndANewerOneAsksForComparison() {
        StubResidentActions.saveDraftElsewhere("rosa@example.com", mapOf("first_name" to "Rosario", "last_name" to "Lim"))
        openSetup()
        compose.awaitText("Your draft saved on MyGenTri was restored.")
        assertTrue(compose.shows("Rosario"))
        // Another phone saves over the draft this phone's text was typed against.
        StubResidentActions.saveDraftElsewhere("rosa@example.com", mapOf("first_name" to "Rosa", "last_name" to "Lim"))
        compose.tap("Save draft")
        compose.awaitText("A newer draft is saved on MyGenTri")
        compose.tap("Compare drafts")
        compose.awaitText("Use saved draft")
        compose.tap("Use saved draft")
        compose.waitUntil(5_000) { !compose.shows("A newer draft is saved on MyGenTri") }
    }

    @Test
    fun lostAnswerIsReconciledByRegistrationIdAndNotSentTwice() {
        StubBackend.state.loseNextEnrollmentAnswer = true
        openSetup()
        fillIdentityAndHome()
        review()
        compose.tap("Submit profile")
        compose.awaitText("waiting for confirmation", substring = true)
        compose.tap("Submit profile")
        compose.awaitText("For Review")
        assertEquals(1, StubBackend.state.enrollments.size)
        assertEquals(1, StubBackend.state.enrollmentSubmitCalls)
    }

    @Test
    fun stalePinAndOldPhotoAreRefused() {
        openSetup()
        fillIdentityAndHome()
        review()
        // The server's clock has moved past the photo's 30 minutes.
        StubBackend.advanceClock(31 * 60_000L)
        compose.tap("Submit profile")
        compose.awaitText("The live photo is older than 30 minutes. Retake it before submitting.")
        assertTrue(StubBackend.state.enrollments.isEmpty())
        // A pin outside the city is refused by the boundary check.
        compose.tap("Back")
        compose.onAllNodes(hasText("Latitude") and hasSetTextAction())[0].performTextReplacement("9.0")
        compose.tap("Confirm pin")
        compose.awaitText("The pin is outside General Trias. Move it to your home.")
    }
}
