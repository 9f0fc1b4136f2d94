/*
 * Hosts the Compose UI and passes it the two view models and a launch target decoded from
 * notification intent extras. The target is held in Compose state, so both the first launch
 * (onCreate) and later intents delivered to the running activity (onNewIntent) recompose the root
 * with the new destination. Screen privacy is reapplied on each pause and resume, and public
 * citywide topic subscriptions are synced on each resume.
 */
package com.telberel.mydasma

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    private val accountRegistrationViewModel: AccountRegistrationViewModel by viewModels()
    private val citizenAuthRequestViewModel: CitizenAuthRequestViewModel by viewModels()
    /**
     * Backed by mutableStateOf so that replacing it in onNewIntent triggers recomposition of
     * MyDasmaRoot without recreating the activity.
     */
    private var notificationLaunchTarget: NotificationLaunchTarget? by mutableStateOf(null)

    /**
     * The language wrapper must be applied here, before the activity's resources are created, for
     * it to affect them.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CitizenLanguagePreferences.wrapBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The secure flag is cleared at startup, and the window's privacy state is then decided by
        // CitizenScreenPrivacy.apply on each resume and pause.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        MyDasmaNotifications.ensureChannels(this)
        notificationLaunchTarget = notificationTargetFromIntent(intent)
        setContent {
            MyDasmaRoot(
                launchTarget = notificationLaunchTarget,
                accountRegistrationViewModel = accountRegistrationViewModel,
                citizenAuthRequestViewModel = citizenAuthRequestViewModel
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this notification and not
        // the original launch intent.
        setIntent(intent)
        notificationLaunchTarget = notificationTargetFromIntent(intent)
    }

    override fun onPause() {
        // Privacy for the background state is applied before super.onPause.
        CitizenScreenPrivacy.apply(window, foreground = false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        CitizenScreenPrivacy.apply(window, foreground = true)
        MyDasmaFcm.syncPublicCitywideTopics(this)
    }

    private fun notificationTargetFromIntent(intent: Intent?): NotificationLaunchTarget? {
        // Missing extras, or a null intent, become empty strings, so the checks below only ever
        // compare text.
        val destination = intent?.getStringExtra("mydasma_notification_destination").orEmpty()
        val reference = intent?.getStringExtra("mydasma_notification_reference").orEmpty()
        val key = intent?.getStringExtra("mydasma_notification_key")
            .orEmpty()
            .trim()
        // Only keys accepted by the workflow policy or of a known public/resident shape are kept
        val safeKey = key.takeIf { it ->
            WorkflowPushPolicy.acceptsKey(it) ||
                it.matches(
                    Regex(
                        "(?:" +
                            "citywide_broadcast:[1-9][0-9]*|" +
                            "resident_(?:schedule|approval|status):[1-9][0-9]*:[1-9][0-9]*" +
                        ")"
                    )
                )
        }.orEmpty()
        // For citywide keys the destination and reference in the extras are ignored and taken from
        // the stored entry instead. For example, "citywide_broadcast:42" whose entry is an
        // emergency gives destination "emergency" and that entry's announcementId. If no entry is
        // stored for the key, the method returns null.
        if (safeKey.startsWith("citywide_broadcast:")) {
            val entry = MyDasmaNotifications.publicCitywideForKey(this, safeKey) ?: return null
            return NotificationLaunchTarget(
                destination = if (entry.emergency) {
                    "emergency"
                } else {
                    "news"
                },
                reference = entry.announcementId.toString(),
                notificationKey = entry.key
            )
        }
        // A rejected key becomes blank but does not discard a non-blank destination or reference.
        // The method returns null only when all three values are blank.
        return if (destination.isNotBlank() || reference.isNotBlank() || safeKey.isNotBlank()) {
            NotificationLaunchTarget(destination, reference, safeKey)
        } else {
            null
        }
    }
}
