package com.telberel.mydasma

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

/** The app under test, as the tests drive it. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits (in real time, since the app's calls go to the stubs/ server) until [text] shows. */
fun AppRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 30_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

fun AppRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Waits for, then clicks the first clickable node with this text (a button's label merges into it), through its
 * click action, so that a screen still settling can't move it from under a touch.
 */
fun AppRule.tap(text: String) {
    waitUntil(15_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text) and hasClickAction()).onFirstVisible().scrolledTo()
        .performSemanticsAction(SemanticsActions.OnClick)
}

/** Waits for, then types into the text field labelled [label]. */
fun AppRule.type(label: String, value: String) {
    waitUntil(15_000) { onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(label) and hasSetTextAction()).onFirstVisible().scrolledTo().performTextInput(value)
}

private fun SemanticsNodeInteractionCollection.onFirstVisible() = get(0)

// Nodes outside a scrolling screen (bars, dialogs) are already in view.
private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

/** Sends the activity to the background and back, as switching apps does. */
fun AppRule.pauseAndResume() {
    activityRule.scenario.moveToState(Lifecycle.State.STARTED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    waitForIdle()
}

/** Returns to the app until [text] shows: a return while a refresh is still under way starts none. */
fun AppRule.returnUntilShown(text: String) = waitUntil(30_000) { pauseAndResume(); shows(text) }

/** From the guest home: opens sign-in through a screen that needs an account, and signs in. */
fun AppRule.signInThroughUi(email: String, password: String) {
    awaitText("Request a service")
    tap("Track a request")
    type("Email", email)
    type("Password", password)
    tap("Sign in")
    awaitText("My Requests")
}
