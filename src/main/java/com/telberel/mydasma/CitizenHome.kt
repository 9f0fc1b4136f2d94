package com.telberel.mydasma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The signed-in home: who is signed in, whether the account data is live, the email check, the
 * most used actions, the search box, the request that waits on the citizen, and sign-out.
 */
@Composable
internal fun CitizenHome(
    dashboard: Dashboard?,
    isDashboardLoading: Boolean,
    isDashboardRequestInFlight: Boolean,
    dashboardLoadIssue: String?,
    lastDashboardSyncAtMillis: Long?,
    dashboardFromSavedCopy: Boolean,
    isResendingVerification: Boolean,
    onOpen: (String) -> Unit,
    onSearch: (String, String) -> Unit,
    onOpenRequest: (String) -> Unit,
    onRetrySync: () -> Unit,
    onResendVerification: () -> Unit,
    onSignOut: () -> Unit
) {
    val language = LocalConfiguration.current.locales[0]?.language.orEmpty()
    val account = dashboard?.account
    Text(
        stringResource(R.string.home_welcome),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    account?.let {
        Text(
            it.fullName.ifBlank { it.email },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    Spacer(Modifier.height(12.dp))

    // With nothing to show yet, the first load or its failure is all the home has.
    if (dashboard == null) {
        if (isDashboardLoading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(NativeStatusMessages.text(language, "loading_live"))
            }
        } else {
            NativeSyncRecoveryBody(
                title = NativeStatusMessages.text(language, "load_failed"),
                description = dashboardLoadIssue ?: NativeStatusMessages.text(language, "account_sync_recovery"),
                isLoading = isDashboardRequestInFlight,
                iconColor = MaterialTheme.colorScheme.error,
                tagPrefix = "home-sync",
                onRetry = onRetrySync
            )
        }
        SignOutAction(language, onSignOut)
        return
    }

    if (dashboardLoadIssue != null) {
        NativeSyncRecoveryBody(
            title = NativeStatusMessages.text(language, "account_sync_unavailable"),
            description = NativeStatusMessages.text(language, "account_sync_recovery"),
            isLoading = isDashboardRequestInFlight,
            iconColor = MaterialTheme.colorScheme.secondary,
            tagPrefix = "home-sync",
            onRetry = onRetrySync
        )
    }
    if (account?.emailVerified == false) {
        HomeCard(Icons.Filled.Email, citizenAccentColor(CitizenAccent.WARNING)) {
            Text(citizenFormLabel("Email verification pending"), fontWeight = FontWeight.Medium)
            Text(
                citizenFormLabel("Check your email and verify your MyGenTri account before filing requests."),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            CitizenOutlinedButton(onClick = onResendVerification, enabled = !isResendingVerification) {
                CitizenButtonLabel(text = "Resend verification email", icon = Icons.Filled.Email)
            }
        }
        Spacer(Modifier.height(12.dp))
    }
    NativeDashboardFreshness(
        dashboard = dashboard,
        lastSyncMillis = lastDashboardSyncAtMillis ?: 0L,
        isSaved = dashboardFromSavedCopy,
        isChecking = isDashboardRequestInFlight
    )

    Text(
        stringResource(R.string.home_prompt),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    Spacer(Modifier.height(8.dp))
    val actions = listOf(
        QuickAction(
            stringResource(R.string.home_request_document),
            citizenUiText("Clearances, certificates and IDs", "Clearance, sertipiko at ID"),
            Icons.Filled.Description,
            CitizenAccent.PRIMARY
        ) { onOpen("Document request") },
        QuickAction(
            stringResource(R.string.home_file_complaint),
            citizenUiText("Report a concern in your area", "Mag-ulat ng problema sa inyong lugar"),
            Icons.Filled.Report,
            CitizenAccent.ATTENTION
        ) { onOpen("Complaint") },
        QuickAction(
            stringResource(R.string.home_track_requests),
            citizenUiText("Status of what you filed", "Katayuan ng iyong mga request"),
            Icons.Filled.Article,
            CitizenAccent.INFO
        ) { onOpen("Requests") },
        QuickAction(
            stringResource(R.string.home_emergency_help),
            citizenUiText("Hotlines and emergency contacts", "Mga hotline at emergency contact"),
            Icons.Filled.Warning,
            CitizenAccent.ERROR
        ) { onOpen("Emergency") }
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Large text or a narrow screen gets one tile a row, as the guest home's shortcuts do.
        val columns = if (maxWidth < (300.dp * LocalDensity.current.fontScale.coerceAtLeast(1f))) 1 else 2
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            actions.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { QuickActionTile(it, Modifier.weight(1f)) }
                }
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    CityPortalHomeSearch(onSearch)

    // The newest request that is waiting on the citizen, if any.
    dashboard.requests.firstOrNull { it.workflow.nextAction.isNotBlank() }?.let { request ->
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.home_your_next_step),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(8.dp))
        HomeCard(Icons.Filled.Article, citizenAccentColor(CitizenAccent.PRIMARY)) {
            Text(request.title, fontWeight = FontWeight.Medium)
            Text(
                request.workflow.nextActionLabel.ifBlank { request.workflow.nextAction },
                style = MaterialTheme.typography.bodySmall
            )
            Text(request.reference, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            CitizenOutlinedButton(onClick = { onOpenRequest(request.reference) }) {
                CitizenButtonText(stringResource(R.string.home_view_request))
            }
        }
    }
    SignOutAction(language, onSignOut)
}

@Composable
private fun SignOutAction(language: String, onSignOut: () -> Unit) {
    Spacer(Modifier.height(20.dp))
    CitizenOutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
        CitizenButtonLabel(text = NativeStatusMessages.text(language, "sign_out"), icon = Icons.Filled.Logout)
    }
}

@Composable
private fun HomeCard(icon: ImageVector, accent: Color, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Icon(icon, null, tint = accent)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) { content() }
        }
    }
}

/** One home tile; the title doubles as the click label, so the icon stays silent. */
@Composable
private fun QuickActionTile(action: QuickAction, modifier: Modifier) {
    val accent = citizenAccentColor(action.accent)
    Surface(
        modifier = modifier
            .heightIn(min = 88.dp)
            .clickable(onClickLabel = action.title, role = Role.Button, onClick = action.onClick),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.32f))
    ) {
        Column(Modifier.padding(12.dp)) {
            Icon(action.icon, null, tint = accent)
            Spacer(Modifier.height(6.dp))
            Text(action.title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
            Text(action.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
