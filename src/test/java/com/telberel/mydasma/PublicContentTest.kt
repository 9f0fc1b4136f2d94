/*
 * Checks the guest-facing public screens under Robolectric against the stub backend: news tabs,
 * paging and search of government actions, city guide modules and their saved copy, the weather
 * module, the assistant, hotline dialing and guest notifications. The backend rule seeds one
 * account and eleven extra action records. Some tests change StubBackend.state directly, by
 * removing a module or holding its lock, to make the server fail or stall. Menu entries are opened
 * through openMenu; everything else goes through the shared CitizenUi helpers.
 */
package com.telberel.mydasma

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telberel.mydasma.stubs.StubBackend
import com.telberel.mydasma.stubs.StubPublicActions
import com.telberel.mydasma.stubs.StubPublicRecord
import java.time.Instant
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublicContentTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule {
        // This account has no resident status set, unlike the accounts seeded in the other test
        // classes.
        seedAccount("ana@example.com", "Correct-Horse-7", fullName = "Ana Cruz")
        // Eleven newer actions push the seeded "Drainage clearing" onto the second page of ten.
        repeat(11) { state.publicRecords += StubPublicRecord(state.newId(), "action", "Canal clearing ${it + 1}", "Crews at work.", "Ongoing", "Santiago", "2025-03-01T08:00:00+08:00") }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the portal menu by its content description, then taps the entry, which tap first waits
     * for.
     */
    private fun openMenu(item: String) {
        compose.onNodeWithContentDescription("Open city portal menu").performClick()
        compose.tap(item)
    }

    @Test
    fun eachNewsTabListsWhatTheServerHolds() {
        compose.awaitText("Request a service")
        openMenu("News and notices")
        compose.tap("City Updates")
        compose.awaitText("New health center opens in Pasong Kawayan")
        compose.tap("Barangay")
        compose.awaitText("Flood advisory")
        // The tab label uses a typographic apostrophe and must be typed exactly that way to match.
        compose.tap("Gov’t Actions")
        compose.awaitText("Canal clearing 11")
        compose.tap("Public Records")
        compose.awaitText("2024 Annual Budget Report")
    }

    @Test
    fun publicRecordSearchNarrowsTheListAndLoadMoreAppends() {
        compose.awaitText("Request a service")
        openMenu("News and notices")
        compose.tap("Gov’t Actions")
        // Eleven seeded actions plus the stub's drainage record make 12, and a page of ten shows
        // "10 of 12"; Load more brings "12 of 12".
        compose.awaitText("Showing 10 of 12")
        assertFalse(compose.shows("Drainage clearing along Main Road"))
        compose.tap("Load more")
        compose.awaitText("Showing 12 of 12")
        compose.awaitText("Drainage clearing along Main Road")
        compose.type("Search news", "Drainage")
        compose.awaitText("Showing 1 of 1")
        // shows matches whole text, so this looks only for "Canal clearing 1" and is not met by
        // "Canal clearing 10" or "11".
        assertFalse(compose.shows("Canal clearing 1"))
    }

    @Test
    fun aCityGuideModuleOpensADetail() {
        compose.awaitText("Request a service")
        compose.tap("City government and offices")
        compose.awaitText("City Treasurer's Office")
        // Opens the second clickable "View", scrolled into view and clicked through its action in
        // the way tap does; tap cannot be used here because it always picks the first match.
        compose.onAllNodes(hasText("View") and hasClickAction())[1].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText("window 3 of City Hall", substring = true)
    }

    @Test
    fun anUnreachableModuleShowsTheFeedsSavedCopy() {
        compose.awaitText("Request a service")
        // The feed has come with the module's records; the module itself then stops answering.
        compose.awaitText("CITY HALL")
        // Removing the module after the feed loaded makes the module's own request fail, so the
        // screen has to fall back to the copy the feed brought.
        StubBackend.state.portalModules.removeIf { it.key == "government" }
        compose.tap("City government and offices")
        compose.awaitText("Showing the saved copy", substring = true)
        compose.awaitText("City Treasurer's Office")
    }

    @Test
    fun theWeatherModuleShowsTheServersCurrentTemperature() {
        compose.awaitText("Request a service")
        // The server holds its answer while the app goes to the background, which cancels the fetch.
        synchronized(StubBackend) {
            // While this block holds the StubBackend lock the server holds its answer. The pause
            // and resume cancel the pending fetch, and the cancellation must not show up as an
            // unavailable error.
            compose.tap("Weather and storm")
            compose.awaitText("Refreshing…")
            compose.pauseAndResume()
            assertFalse(compose.shows("Weather model temporarily unavailable", substring = true))
        }
        // Computed once the lock is released, from the same stub state and the current time, then
        // rounded the way the screen is expected to show it; for example 27.5 becomes 28.
        val expected = StubPublicActions.temperatureAt(StubBackend.state, Instant.now()).roundToInt()
        compose.awaitText("$expected°C")
        compose.onNodeWithText("Open state weather page").assertIsEnabled()
        compose.tap("Open state weather page")
        // The button must start an activity for the exact page address the stub holds.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("https://portal.example/city_weather_page.php", started.dataString)
    }

    @Test
    fun askAiSendsAGuestToSignInThenItsAnswerOpensRequests() {
        // The request is seeded first so the assistant's answer can name it with its status.
        StubBackend.seedRequest("ana@example.com", "service", "Barangay Clearance")
        compose.awaitText("Request a service")
        // A guest opening the assistant is sent straight to the sign-in form, so the fields are
        // filled here instead of through signInThroughUi, which starts from Track a request.
        compose.tap("Ask MyGenTri")
        compose.type("Email", "ana@example.com")
        compose.type("Password", "Correct-Horse-7")
        compose.tap("Sign in")
        compose.awaitText("Your barangay assistant")
        compose.tap("Ask your own question")
        compose.type("Your question", "What is the status of my request?")
        compose.tap("Ask")
        compose.awaitText("Barangay Clearance: Submitted.")
        compose.tap("Open Requests")
        // Checks the selected tab through the tab's own spoken label, so the check follows the
        // label the app uses.
        compose.onNodeWithContentDescription(CitizenServiceTab.REQUESTS.spokenLabel).assertIsSelected()
    }

    @Test
    fun anEmptyAiQuestionCantBeSent() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        openMenu("Ask MyGenTri")
        compose.awaitText("Your barangay assistant")
        compose.tap("Ask your own question")
        // hasText matches whole text, so the first "Ask" node is the send button and not "Ask your
        // own question".
        compose.onAllNodes(hasText("Ask"))[0].assertIsNotEnabled()
        compose.type("Your question", "  hi  ")
        compose.onAllNodes(hasText("Ask"))[0].assertIsNotEnabled()
        // With the padded text the button stays disabled, and the server must have counted no
        // questions.
        assertEquals(0, StubBackend.state.aiQuestions)
        // Back closes the sheet, and it opens again.
        compose.tap("Back")
        // Waits for the sheet's title to be gone before opening the sheet again, so the second
        // open is tested on a closed sheet.
        compose.waitUntil(5_000) { !compose.shows("Barangay assistant") }
        compose.tap("Ask your own question")
        compose.awaitText("Barangay assistant")
    }

    @Test
    fun anEmergencyHotlineStartsADialIntent() {
        compose.awaitText("Request a service")
        compose.tap("Emergency contacts")
        compose.tap("Call General Trias Police Station")
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // A hotline starts a dial intent, which opens the dialer with the number filled in but
        // does not place the call.
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:09985985599", started.dataString)
    }

    @Test
    fun openingNotificationsClearsTheGuestsUnreadCount() {
        compose.awaitText("Request a service")
        // The guest's badge shows two unread items from the seeded notices, and opening the list
        // has to clear it.
        compose.awaitText("2")
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.awaitText("Flood advisory")
        compose.waitUntil(5_000) { !compose.shows("2") }
    }
}
