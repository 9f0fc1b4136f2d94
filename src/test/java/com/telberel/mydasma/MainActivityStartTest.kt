/*
 * Checks that a launch with no one signed in lands on the guest home. No awaitText is used here,
 * so the greeting, the service entry and the city-explore entry (matched as a substring) have to
 * be present as soon as the compose rule reports the UI idle.
 */
package com.telberel.mydasma

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherOpensTheGuestHome() {
        compose.onNodeWithText("What do you need today?").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("Request a service").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Explore General Trias", substring = true).fetchSemanticsNodes().isNotEmpty())
    }
}
