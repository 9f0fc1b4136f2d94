package com.telberel.mydasma

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.telberel.mydasma.stubs.StubAccountActions
import com.telberel.mydasma.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule { seedAccount(EMAIL, PASSWORD, fullName = "Ana Cruz") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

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
        compose.awaitText("Sign in to MyGenTri")
        signIn(EMAIL, "Battery-Staple-9")
        compose.awaitText("Ana Cruz")
    }

    @Test
    fun emailChangeIsConfirmed() {
        openAccount()
        compose.type("New email", "ana.new@example.com")
        compose.type("Your password", PASSWORD)
        compose.tap("Change email")
        compose.awaitText("Waiting for ana.new@example.com", substring = true)
        assert(StubAccountActions.followEmailChangeLink("ana.new@example.com"))
        compose.type("Your password", PASSWORD)
        compose.tap("Confirm new email")
        compose.awaitText("Your email is now ana.new@example.com.")
        assertNotNull(StubBackend.account("ana.new@example.com"))
        assertNull(StubBackend.account(EMAIL))
    }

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

    private companion object {
        const val EMAIL = "ana@example.com"
        const val PASSWORD = "Correct-Horse-7"
    }
}
