/*
 * Drives the real main activity against a stub backend to check registration, sign-in, home
 * search, sign-out, and the handling of an expired or refused session. One approved account is
 * seeded before the activity starts. Each test steps through the UI and waits for visible text,
 * and some also check the stub backend's stored state afterwards.
 */
package com.telberel.mydasma

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telberel.mydasma.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountAuthTest {
    /**
     * Order 0 seeds the backend before the order-1 activity rule launches, so the first screen
     * already talks to the seeded stub.
     */
    @get:Rule(order = 0)
    val backend = StubBackendRule { seedAccount("ana@example.com", "Correct-Horse-7", fullName = "Ana Cruz", residentStatus = "Approved") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waiting for the full name confirms that the signed-in dashboard has loaded, not just that
     * the tab was tapped.
     */
    private fun goHome() {
        compose.tap("Home")
        compose.awaitText("Ana Cruz")
    }

    /**
     * The guest home's "Request a service" text is the sign that the session has ended.
     */
    private fun signOut() {
        compose.tap("Sign out")
        compose.awaitText("Request a service")
    }

    @Test
    fun registeringOpensTheSignedInHome() {
        compose.awaitText("Request a service")
        compose.tap("Track a request")
        compose.tap("Create an account")
        compose.type("Email", "ben@example.com")
        compose.type("Password", "Another-Pass-9")
        compose.type("Confirm password", "Another-Pass-9")
        // The first toggleable node on the form must be ticked before account creation goes
        // through.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.tap("Create account")
        compose.awaitText("My Requests")
        compose.tap("Home")
        compose.awaitText("Welcome")
        // The UI reaching the signed-in home is not enough; the account must also exist in the
        // stub backend.
        assertNotNull(StubBackend.account("ben@example.com"))
    }

    @Test
    fun aGuestAskingForAServiceSignsInThenSeesTheCatalog() {
        compose.awaitText("Request a service")
        compose.tap("Request a service")
        compose.type("Email", "ana@example.com")
        compose.type("Password", "Correct-Horse-7")
        compose.tap("Sign in")
        // "Request Medical Assistance" only appears once the catalog has loaded for the signed-in
        // resident.
        compose.awaitText("Request Medical Assistance")
    }

    @Test
    fun homeSearchOpensTheCityGuideWithTheTrimmedQuery() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        goHome()
        // A query of only spaces must leave the home in place. A padded "History" is trimmed and
        // opens the city guide result.
        val search = compose.onAllNodes(hasSetTextAction())[0].performScrollTo()
        search.performTextInput("   ")
        search.performImeAction()
        compose.waitForIdle()
        assertTrue(compose.shows("Ana Cruz"))
        search.performTextReplacement("  History ")
        search.performImeAction()
        compose.awaitText("History of General Trias")
        assertTrue(!compose.shows("Ana Cruz"))
    }

    @Test
    fun signOutThenSignInAgain() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        goHome()
        signOut()
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        goHome()
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        compose.awaitText("Request a service")
        compose.tap("Track a request")
        compose.type("Email", "ana@example.com")
        compose.type("Password", "Wrong-Horse-7")
        compose.tap("Sign in")
        compose.awaitText("password", substring = true)
        assertTrue(!compose.shows("My Requests"))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallSucceeds() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        goHome()
        // Counting refresh tokens before and after checks that exactly one refresh happened, not
        // several racing ones.
        val refreshesBefore = StubBackend.state.refreshTokens.size
        StubBackend.expireAccessTokens("ana@example.com")
        // Coming back to the foreground reloads the dashboard with the expired token (a return while a
        // refresh is still under way starts none).
        compose.waitUntil(30_000) { compose.pauseAndResume(); StubBackend.state.refreshTokens.size > refreshesBefore }
        compose.awaitText("Ana Cruz")
        assertEquals(refreshesBefore + 1, StubBackend.state.refreshTokens.size)
    }

    @Test
    fun refusedRefreshEndsTheSessionAndReturnsToTheGuestHome() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        goHome()
        StubBackend.expireAccessTokens("ana@example.com")
        // With both tokens dead, the next refresh is refused, which should drop the app back to
        // the guest home.
        StubBackend.revokeRefreshTokens("ana@example.com")
        compose.returnUntilShown("Request a service")
        assertTrue(!compose.shows("Ana Cruz"))
    }
}
