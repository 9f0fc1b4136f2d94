/*
 * Checks push notifications and the background status check under Robolectric against the stub
 * backend. Push data is built by StubNotificationActions and passed straight to a freshly built
 * MyDasmaMessagingService. Posted notifications are read from the shadow NotificationManager, and
 * a tap is simulated by handing the notification's saved intent to the running activity's
 * onNewIntent. The periodic status check is found by its unique work name and run step by step
 * through WorkManager's test driver. Notification permission is granted before each test.
 */
package com.telberel.mydasma

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.telberel.mydasma.stubs.StubBackend
import com.telberel.mydasma.stubs.StubNotificationActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule { seedAccount("ana@example.com", "Correct-Horse-7", fullName = "Ana Cruz", residentStatus = "Approved") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Has to equal the unique work name the app enqueues; if it does not, statusWork returns null.
     */
    private val workName = "mydasma-private-status-updates"

    @Before
    fun allowNotifications() {
        // Runs before every test, so posting is not blocked by a missing notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each push builds a new service and calls onMessageReceived on the test thread. The tests
     * read posted() right after, so they rely on the service posting within this call.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.buildService(MyDasmaMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("mydasma@fcm.googleapis.com").setData(data).build())

    /**
     * What tapping the notification does: its intent reaches the running MainActivity. The start
     * intent is put back after, since ActivityScenario finds its activity by it when closing.
     */
    private fun tapNotification(notification: Notification, then: () -> Unit) {
        // The intent the notification's PendingIntent would send, as the shadow saved it.
        val intent = shadowOf(notification.contentIntent).savedIntent
        var started: Intent? = null
        // Keeps the activity's current intent, then calls onNewIntent through reflection because
        // the method is not public.
        compose.activityRule.scenario.onActivity {
            started = it.intent
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent)
        }
        // The start intent is put back even when the check in then() fails.
        try { then() } finally { compose.activityRule.scenario.onActivity { it.intent = started } }
    }

    /**
     * Blocks on the future and returns the first WorkInfo for the unique name, or null if none is
     * enqueued.
     */
    private fun statusWork(): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(workName).get().firstOrNull()

    @Test
    fun citywideMessageIsPostedAndItsTapOpensTheNews() {
        compose.awaitText("Request a service")
        val announcement = StubBackend.state.announcements.first()
        // A one-hour lifetime, so the message is still current when it arrives.
        push(StubNotificationActions.citywidePush(announcement.id, emergency = false, ttlSeconds = 3600))
        val notification = posted().single()
        assertEquals(announcement.title, notification.extras.getString(Notification.EXTRA_TITLE))
        // The guest home gives way to the news the alert names.
        tapNotification(notification) { compose.waitUntil(15_000) { !compose.shows("Request a service") } }
    }

    @Test
    fun expiredMalformedOrForeignMessagesPostNothing() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        val id = StubBackend.state.announcements.first().id
        // Four pushes, each changed in one way: a negative lifetime, an extra key, the destination
        // replaced with emergency, and an owner_binding entry added or replaced on an otherwise
        // valid workflow update.
        push(StubNotificationActions.citywidePush(id, emergency = true, ttlSeconds = -60))
        push(StubNotificationActions.citywidePush(id, emergency = false, ttlSeconds = 3600) + ("extra" to "x"))
        push(StubNotificationActions.citywidePush(id, emergency = false, ttlSeconds = 3600) + ("destination" to "emergency"))
        val reference = StubBackend.seedRequest("ana@example.com", "service", "Street light repair")
        val update = StubNotificationActions.workflowPush(StubNotificationActions.advanceRequest(reference, "In Progress", "Crew assigned"))
        push(update + ("owner_binding" to "0".repeat(64)))
        // Not one of the four may result in a notification.
        assertTrue(posted().isEmpty())
    }

    @Test
    fun workflowMessageTapOpensThatRequest() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        compose.tap("Home")
        // Waits for the account's full name, so the signed-in home has loaded before the push
        // arrives.
        compose.awaitText("Ana Cruz")
        val reference = StubBackend.seedRequest("ana@example.com", "service", "Street light repair")
        push(StubNotificationActions.workflowPush(StubNotificationActions.advanceRequest(reference, "In Progress", "Crew assigned")))
        tapNotification(posted().single()) { compose.onNode(hasContentDescription("My submitted requests")).assertIsSelected() }
    }

    @Test
    fun markingNotificationsReadClearsTheBadge() {
        // The update exists before sign-in, so the badge should show one unread item as soon as
        // the app loads.
        val reference = StubBackend.seedRequest("ana@example.com", "service", "Street light repair")
        val update = StubNotificationActions.advanceRequest(reference, "In Progress", "Crew assigned")
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        compose.awaitText("1")
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.awaitText("Crew assigned")
        compose.tap("Mark all as read")
        // Waits for both conditions: the server marks the update read, read under the lock, and no
        // node shows exactly "1".
        compose.waitUntil(15_000) { synchronized(StubBackend) { update.read } && !compose.shows("1") }
    }

    @Test
    fun statusCheckPostsOnlyAChangedRequest() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        val work = statusWork()!!
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // A new next-run time shows that the run has finished and the next period was scheduled;
        // the time is read before the trigger so the change can be seen.
        fun runCheck(trigger: () -> Unit) {
            val before = statusWork()!!.nextScheduleTimeMillis
            trigger()
            compose.waitUntil(15_000) { statusWork()!!.nextScheduleTimeMillis != before }
        }
        // The first run needs its constraints and initial delay met, and with no changed request
        // it must post nothing.
        runCheck { driver.setAllConstraintsMet(work.id); driver.setInitialDelayMet(work.id) }
        assertTrue(posted().isEmpty())
        val reference = StubBackend.seedRequest("ana@example.com", "service", "Street light repair")
        StubNotificationActions.advanceRequest(reference, "In Progress", "Crew assigned")
        // Only the request advanced since the previous check leads to a notification, titled with
        // the update's message.
        runCheck { driver.setPeriodDelayMet(work.id) }
        assertEquals("Crew assigned", posted().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun signingOutCancelsTheStatusCheck() {
        compose.signInThroughUi("ana@example.com", "Correct-Horse-7")
        assertEquals(WorkInfo.State.ENQUEUED, statusWork()?.state)
        compose.tap("Home")
        compose.tap("Sign out")
        compose.awaitText("Request a service")
        // Signing out must cancel the unique status work that sign-in had enqueued.
        assertEquals(WorkInfo.State.CANCELLED, statusWork()?.state)
    }
}
