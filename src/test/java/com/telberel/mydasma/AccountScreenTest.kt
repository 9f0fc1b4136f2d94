/*
 * Checks the account screen end to end against a stub backend: contact validation, password, email
 * and barangay changes, deletion, language switching, update checks, and the read-only view during
 * an outage. Each test opens the account as a guest through the menu, which leads through sign-in
 * straight to the account screen. The tests then assert both the visible text and what the stub
 * backend stored.
 */
package com.telberel.mydasma

import android.app.LocaleManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.telberel.mydasma.stubs.StubAccountActions
import com.telberel.mydasma.stubs.StubBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    /**
     * The seeded account starts with an empty contact number, which the first test relies on.
     */
    @get:Rule(order = 0)
    val backend = StubBackendRule { seedAccount(EMAIL, PASSWORD, fullName = "Ana Cruz", residentStatus = "Approved") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The menu is opened by its content description, since the button has no visible label.
     */
    private fun openMenuItem(item: String) {
        compose.onNodeWithContentDescription("Open city portal menu").performClick()
        compose.tap(item)
    }

    private fun signIn(email: String, password: String) {
        compose.type("Email", email)
        compose.type("Password", password)
        compose.tap("Sign in")
    }

    /** A guest asks for the account from the menu, signs in, and lands on it. */
    private fun openAccount() {
        compose.awaitText("Request a service")
        openMenuItem("Account")
        signIn(EMAIL, PASSWORD)
        compose.awaitText("Name and contact number")
    }

    /**
     * "12345" must be refused before anything is stored, so the backend's contact number stays
     * empty. "0917 123-4567" is then saved and shown in international form, as "+639171234567".
     */
    @Test
    fun newContactNumberShowsAfterSaveAndMalformedOneIsRefused() {
        openAccount()
        compose.type("Contact number", "12345")
        compose.tap("Save details")
        compose.awaitText("Enter a Philippine mobile number such as 0917 123 4567.")
        assertEquals("", StubBackend.account(EMAIL)!!.contactNo)
        compose.onAllNodes(hasText("Contact number") and hasSetTextAction())[0].performTextReplacement("0917 123-4567")
        compose.tap("Save details")
        compose.awaitText("Na-save na ang account details mo.")
        compose.awaitText("+639171234567")
        assertEquals("+639171234567", StubBackend.account(EMAIL)!!.contactNo)
    }

    @Test
    fun passwordChangeSignsOutAndTheNewPasswordSignsIn() {
        openAccount()
        compose.type("Current password", PASSWORD)
        compose.type("New password", "Battery-Staple-9")
        compose.type("Confirm new password", "Battery-Staple-9")
        compose.tap("Save new password")
        // A password change ends the session, so the sign-in screen appears and the new password
        // must work.
        compose.awaitText("Sign in to MyGenTri")
        signIn(EMAIL, "Battery-Staple-9")
        compose.awaitText("Ana Cruz")
    }

    /**
     * The change waits until the link is followed and the password confirmed, after which only the
     * new email exists in the backend.
     */
    @Test
    fun emailChangeIsConfirmed() {
        openAccount()
        compose.type("New email", "ana.new@example.com")
        compose.type("Your password", PASSWORD)
        compose.tap("Change email")
        compose.awaitText("Waiting for ana.new@example.com", substring = true)
        assertTrue(StubAccountActions.followEmailChangeLink("ana.new@example.com"))
        compose.type("Your password", PASSWORD)
        compose.tap("Confirm new email")
        compose.awaitText("Your email is now ana.new@example.com.")
        assertNotNull(StubBackend.account("ana.new@example.com"))
        assertNull(StubBackend.account(EMAIL))
    }

    /**
     * After deletion the old credentials are refused with the generic incorrect-email-or-password
     * message.
     */
    @Test
    fun deletionReturnsToGuestHomeAndOldCredentialsNoLongerSignIn() {
        openAccount()
        compose.type("Password to delete account", PASSWORD)
        compose.tap("Delete my account")
        compose.awaitText("Request a service")
        openMenuItem("Account")
        signIn(EMAIL, PASSWORD)
        compose.awaitText("The email or password is incorrect.")
        assertFalse(compose.shows("Name and contact number"))
    }

    @Test
    fun switchingToFilipinoShowsFilipinoLabels() {
        openAccount()
        compose.tap("Filipino")
        // Tapping Filipino must set the app's locales to exactly "fil".
        val locales = compose.activity.getSystemService(LocaleManager::class.java).applicationLocales
        assertEquals("fil", locales.toLanguageTags())
        // What the platform does with a new app locale: the configuration changes, the activity restarts.
        RuntimeEnvironment.setQualifiers("b+fil")
        compose.activityRule.scenario.recreate()
        compose.awaitText("Clearance, sertipiko at ID")
        openMenuItem("Account")
        compose.awaitText("Ang iyong account")
        assertTrue(compose.shows("Wika") && compose.shows("Palitan ang password"))
    }

    @Test
    fun updateCheckShowsNoUpdateForTheInstalledVersion() {
        openAccount()
        // With nothing newer published, the installed version is shown as published and no Update
        // action appears.
        compose.awaitText("Published: 1.0.83.", substring = true)
        assertFalse(compose.shows("Update"))
    }

    @Test
    fun updateCheckShowsANewerPublishedRelease() {
        StubAccountActions.publishRelease(141, "1.0.84")
        openAccount()
        compose.awaitText("Published: 1.0.84.", substring = true)
        compose.awaitText("Update")
    }

    /**
     * A wrong current password is refused both for a password change and for deletion, and the
     * session and account remain.
     */
    @Test
    fun wrongCurrentPasswordKeepsTheSessionAndThePassword() {
        openAccount()
        compose.type("Current password", "Wrong-Horse-7")
        compose.type("New password", "Battery-Staple-9")
        compose.type("Confirm new password", "Battery-Staple-9")
        compose.tap("Save new password")
        compose.awaitText("Your current password is incorrect.")
        assertTrue(compose.shows("Name and contact number"))
        // The first error is dismissed so the second wait can only pass on a new refusal, not on
        // the old message.
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.type("Password to delete account", "Battery-Staple-9")
        compose.tap("Delete my account")
        compose.awaitText("Your current password is incorrect.")
        assertTrue(compose.shows("Name and contact number"))
        assertNotNull(StubBackend.account(EMAIL))
    }

    @Test
    fun barangayChangeShowsInActivityAndTheProfilePhotoLoads() {
        // A 40 by 40 PNG is stored as the profile photo so the account screen has an image to
        // load.
        StubBackend.account(EMAIL)!!.profilePhoto = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        openAccount()
        compose.tap("Choose your barangay")
        compose.tap("Santiago")
        compose.awaitText("Brgy. Santiago")
        assertEquals("Santiago", StubBackend.account(EMAIL)!!.barangay)
        // The photo loads separately from the account details, so its node is awaited for up to 15
        // seconds.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Profile photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Show recent activity")
        compose.awaitText("Barangay updated")
    }

    @Test
    fun serverOutageShowsTheSavedAccountReadOnly() {
        openAccount()
        // The outage flag is set while holding StubBackend's lock. The activity is then recreated
        // so everything reloads during the outage.
        synchronized(StubBackend) { StubBackend.state.outage = true }
        compose.activityRule.scenario.recreate()
        compose.awaitText("Ana Cruz")
        openMenuItem("Account")
        // The saved account is shown with a warning, and saving is disabled while offline.
        compose.awaitText("Saved details may be out of date. Refresh when you are back online.")
        compose.onAllNodes(hasText("Save details") and hasClickAction())[0].assertIsNotEnabled()
    }

    /**
     * The same credentials seed the account and sign in, so all the tests use one pair.
     */
    private companion object {
        const val EMAIL = "ana@example.com"
        const val PASSWORD = "Correct-Horse-7"
    }
}
