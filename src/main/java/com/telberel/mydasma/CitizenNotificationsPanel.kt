package com.telberel.mydasma

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The signed-in account's notifications, newest first, with the citywide alert status on top. A
 * notification opened here is marked read on the server and shows in full, with a way to its
 * screen.
 */
@Composable
internal fun CitizenNotificationsPanel(
    dashboard: Dashboard?,
    dashboardFromSavedCopy: Boolean,
    notificationFocus: MutableState<CitizenNotification?>,
    onMarkRead: (List<String>) -> Unit,
    onOpenDestination: (destination: String, reference: String) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Read so that a finished topic change shows here without waiting for another recomposition.
    val deliveryRevision by MyDasmaFcm.deliveryRevision.collectAsState()
    val notifications = dashboard?.notifications.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                citizenUiText("Notifications", "Mga abiso"),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            CitizenActionPill(citizenUiText("Close", "Isara"), onClose, icon = Icons.Filled.Close)
        }
        if (dashboard != null) {
            val status = deliveryRevision.let {
                // A saved copy of the dashboard is not the server's word on its push sender.
                MyDasmaFcm.citywideAlertStatus(context, dashboard.citywidePushReady, !dashboardFromSavedCopy, dashboard.citywidePushProjectId)
            }
            Text(citywideAlertStatusText(status), style = MaterialTheme.typography.bodySmall)
        }
        val focused = notificationFocus.value
        if (focused != null) {
            Text(focused.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(focused.message, style = MaterialTheme.typography.bodyMedium)
            if (focused.reference.isNotBlank()) Text(focused.reference, style = MaterialTheme.typography.labelMedium)
            CitizenFormActionRow {
                CitizenOutlinedButton({ notificationFocus.value = null }) {
                    CitizenButtonLabel(citizenUiText("All notifications", "Lahat ng abiso"), Icons.Filled.ArrowBack)
                }
                CitizenPrimaryButton({ onOpenDestination(focused.destinationScreen, focused.reference) }) {
                    CitizenButtonLabel(citizenUiText("Open", "Buksan"), Icons.Filled.OpenInNew)
                }
            }
            return@Column
        }
        val unreadKeys = notifications.filter { !it.isRead }.map { it.key }
        if (unreadKeys.isNotEmpty()) {
            CitizenOutlinedButton({ onMarkRead(unreadKeys) }) {
                CitizenButtonLabel(citizenUiText("Mark all as read", "Markahang nabasa lahat"), Icons.Filled.DoneAll)
            }
        }
        if (notifications.isEmpty()) {
            Text(citizenUiText("No notifications yet.", "Wala pang abiso."), style = MaterialTheme.typography.bodyMedium)
        }
        notifications.forEach { notification ->
            Surface(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        notificationFocus.value = notification
                        if (!notification.isRead) onMarkRead(listOf(notification.key))
                    },
                shape = CitizenDesignTokens.cardShape,
                color = if (notification.isRead) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.secondaryContainer
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(notification.title, style = MaterialTheme.typography.titleSmall, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold)
                    Text(notification.message, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                    Text(notification.createdAt, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun citywideAlertStatusText(status: CitywideAlertStatus): String = when (status) {
    CitywideAlertStatus.READY -> citizenUiText("Citywide alerts are on.", "Naka-on ang mga alerto sa buong lungsod.")
    CitywideAlertStatus.CONNECTING -> citizenUiText("Citywide alerts are connecting.", "Kumokonekta ang mga alerto sa buong lungsod.")
    CitywideAlertStatus.RETRYING -> citizenUiText("Citywide alerts will retry shortly.", "Susubukang muli ang mga alerto sa buong lungsod.")
    CitywideAlertStatus.DISABLED -> citizenUiText("Notifications are off for MyDasma.", "Naka-off ang mga abiso ng MyDasma.")
    CitywideAlertStatus.ANDROID_PERMISSION_REQUIRED -> citizenUiText("Allow notifications to get citywide alerts.", "Payagan ang mga abiso para sa mga alerto sa buong lungsod.")
    CitywideAlertStatus.APP_CONFIGURATION_MISMATCH -> citizenUiText("Citywide alerts need an app update.", "Kailangang i-update ang app para sa mga alerto.")
    CitywideAlertStatus.SERVER_NOT_READY, CitywideAlertStatus.SERVER_UNVERIFIED -> citizenUiText("Citywide alerts are not available right now.", "Hindi pa available ang mga alerto sa buong lungsod.")
    CitywideAlertStatus.NOT_CONFIGURED -> citizenUiText("Citywide alerts are not set up in this app.", "Hindi naka-set up ang mga alerto sa app na ito.")
}
