/*
 * Renders the signed-in account page from state held by the app's root, and writes changes back
 * into those same holders. With no loaded account it shows only a retry panel and sign-out.
 * Otherwise it works out whether the shown data is offline, bundles the root's holders into an
 * AccountSaveContext and composes each section in its own card. Editing sections receive !offline
 * (the password section through verifiedEmail), launch their saves in the root's scope and disable
 * their own buttons while a save runs. Display choices, the language picker, alert status, the app
 * version and sign-out do not depend on the offline flag.
 */
package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in account: profile, barangay, email and its verification, password, activity,
 * language, display, alerts, app version, sign-out and deletion. Every server change but the email
 * change request goes through the root's session (withFreshAccess) and shows its outcome in the
 * root's notice or error.
 */
@Composable
internal fun AccountScreen(
    api: ApiClient,
    vault: SecureSessionStore,
    sessionRefreshCoordinator: SessionRefreshCoordinator,
    dashboardCache: EncryptedDashboardCache,
    displayPreferences: DisplayPreferences,
    scope: CoroutineScope,
    session: MutableState<ApiSession?>,
    dashboard: MutableState<Dashboard?>,
    accountActivity: MutableState<List<CitizenActivity>>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    activeRequestQuery: MutableState<String>,
    activeRequestGroup: MutableState<String>,
    displayedRequestQuery: MutableState<String>,
    displayedRequestGroup: MutableState<String>,
    requestSearchGeneration: MutableState<Int>,
    isDashboardLoading: MutableState<Boolean>,
    dashboardLoadIssue: MutableState<String?>,
    lastDashboardSyncAtMillis: MutableState<Long?>,
    guestAuthMode: MutableState<GuestAuthMode?>,
    displayTheme: MutableState<CitizenTheme>,
    displayFont: MutableState<CitizenFont>,
    isDashboardRequestInFlight: Boolean,
    dashboardFromSavedCopy: Boolean,
    isResendingVerification: Boolean,
    onRetrySync: () -> Unit,
    onResendVerification: () -> Unit,
    onSignOut: () -> Unit
) {
    // The context is passed to the save context, the password flow and the alert status check.
    val context = LocalContext.current
    // The language code of the first configured locale, or empty when there is none. It selects
    // the NativeStatusMessages text.
    val language = LocalConfiguration.current.locales[0]?.language.orEmpty()
    // Null when no dashboard is loaded or the dashboard carries no account. That case takes the
    // early return below.
    val account = dashboard.value?.account
    Text(
        citizenUiText("Your account", "Ang iyong account"),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    Spacer(Modifier.height(8.dp))
    // syncFailed only records whether a load issue is present. AccountFreshness decides which
    // saved-copy line to show.
    AccountFreshness(
        lastDashboardSyncAtMillis.value, dashboardFromSavedCopy, isDashboardRequestInFlight,
        dashboardLoadIssue.value != null
    )
    // Nothing loaded and no saved snapshot: all there is to offer is another try and sign-out.
    if (account == null) {
        // Without an account, the load issue becomes the description when one is present;
        // otherwise the generic recovery text is shown.
        NativeSyncRecoveryBody(
            title = NativeStatusMessages.text(language, "load_failed"),
            description = dashboardLoadIssue.value ?: NativeStatusMessages.text(language, "account_sync_recovery"),
            isLoading = isDashboardRequestInFlight,
            iconColor = MaterialTheme.colorScheme.error,
            tagPrefix = "account-sync",
            onRetry = onRetrySync
        )
        AccountSignOut(language, onSignOut)
        // Returning here skips every section, so no save can be started without an account.
        return
    }
    // A snapshot shown while live sync fails (accountRecoveryDashboard) is read-only until it returns.
    val offline = dashboardLoadIssue.value != null ||
        dashboard.value?.profileSetup?.stage == RESIDENT_SETUP_TEMPORARILY_UNAVAILABLE_STAGE
    // Unlike the no-account panel, this one uses the secondary colour, and the sections still
    // render below it with editing turned off.
    if (offline) {
        NativeSyncRecoveryBody(
            title = NativeStatusMessages.text(language, "account_sync_unavailable"),
            description = NativeStatusMessages.text(language, "account_sync_recovery"),
            isLoading = isDashboardRequestInFlight,
            iconColor = MaterialTheme.colorScheme.secondary,
            tagPrefix = "account-sync",
            onRetry = onRetrySync
        )
    }
    // Created anew on each composition. It holds the very MutableState objects the root owns, so
    // every save writes straight into the root's state.
    val save = AccountSaveContext(
        api, vault, sessionRefreshCoordinator, dashboardCache, scope, context, session, dashboard, accountActivity,
        notice, error, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
        requestSearchGeneration, isDashboardLoading, dashboardLoadIssue, lastDashboardSyncAtMillis, guestAuthMode
    )
    // Without a session the photo loader gets an empty token.
    AccountSummary(account, session.value?.accessToken.orEmpty())
    AccountSection {
        AccountProfileForm(account, !offline, save)
    }
    AccountSection {
        AccountBarangayPicker(account, dashboard.value?.barangays.orEmpty(), !offline, save)
    }
    AccountSection {
        AccountEmailForm(account, !offline, isResendingVerification, onResendVerification, save)
    }
    AccountSection {
        // Changing the password also needs a verified email. The flow runs in the root's scope
        // with a new EncryptedFormDraftStore and reports back through the onDone the screen
        // supplies.
        ChangePasswordScreen(verifiedEmail = account.emailVerified && !offline) { current, new, onDone ->
            scope.launch {
                ChangePasswordFlow(
                    vault, context, dashboardCache, EncryptedFormDraftStore(context), onDone, api, current, new,
                    sessionRefreshCoordinator, session, dashboard, accountActivity, notice, activeRequestQuery,
                    activeRequestGroup, displayedRequestQuery, displayedRequestGroup, requestSearchGeneration,
                    isDashboardLoading, guestAuthMode, error
                ).run()
            }
        }
    }
    AccountSection {
        // The activity list shows whatever the root holds and can ask for more only while online.
        AccountActivityList(accountActivity.value, !offline, save)
    }
    AccountSection {
        CitizenLanguagePicker()
    }
    AccountSection {
        AccountDisplayChoices(displayPreferences, displayTheme, displayFont)
    }
    // Alerts are reported as server-verified only for data that is live and online, not for a
    // saved copy or while offline.
    dashboard.value?.let { loaded ->
        AccountSection {
            AccountCitywideAlerts(context, loaded, senderVerified = !dashboardFromSavedCopy && !offline)
        }
    }
    Spacer(Modifier.height(12.dp))
    // The version details sit between cards and are not inside one.
    MyDasmaAppVersionDetails()
    AccountSection {
        // Deleting the account is turned off while offline, like the other edits.
        AccountDeletion(!offline, save)
    }
    // Sign-out is offered whatever the sync state, both here and in the early return above.
    AccountSignOut(language, onSignOut)
}

/** The root's holders every account change needs, handed on as one. */
private class AccountSaveContext(
    val api: ApiClient,
    val vault: SecureSessionStore,
    val sessionRefreshCoordinator: SessionRefreshCoordinator,
    val dashboardCache: EncryptedDashboardCache,
    val scope: CoroutineScope,
    val context: Context,
    val session: MutableState<ApiSession?>,
    val dashboard: MutableState<Dashboard?>,
    val accountActivity: MutableState<List<CitizenActivity>>,
    val notice: MutableState<String?>,
    val error: MutableState<String?>,
    val activeRequestQuery: MutableState<String>,
    val activeRequestGroup: MutableState<String>,
    val displayedRequestQuery: MutableState<String>,
    val displayedRequestGroup: MutableState<String>,
    val requestSearchGeneration: MutableState<Int>,
    val isDashboardLoading: MutableState<Boolean>,
    val dashboardLoadIssue: MutableState<String?>,
    val lastDashboardSyncAtMillis: MutableState<Long?>,
    val guestAuthMode: MutableState<GuestAuthMode?>
) {
    /**
     * Reloads after a confirmed save, passing every holder except error and guestAuthMode. Callers
     * run it inside their own launched coroutine.
     */
    suspend fun refresh() = refreshAfterConfirmedSave(
        vault, scope, context, api, sessionRefreshCoordinator, session, dashboard, accountActivity, dashboardCache,
        notice, activeRequestQuery, activeRequestGroup, displayedRequestQuery, displayedRequestGroup,
        requestSearchGeneration, isDashboardLoading, dashboardLoadIssue, lastDashboardSyncAtMillis
    )
}

/** Where the shown details come from and when they last synced (the account_* strings). */
@Composable
private fun AccountFreshness(lastSyncMillis: Long?, fromSavedCopy: Boolean, checking: Boolean, syncFailed: Boolean) {
    // A null or non-positive time counts as unknown. Otherwise the epoch milliseconds are
    // formatted in the device's zone and default locale as an abbreviated month, the day and a
    // 12-hour time.
    val lastSync = lastSyncMillis?.takeIf { it > 0 }?.let {
        DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(it))
    }
    Text(
        lastSync?.let { stringResource(R.string.account_last_synced, it) } ?: stringResource(R.string.account_sync_time_unknown),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Only a saved copy gets a second line, and checking wins over failure. A copy that is both
    // checking and failed shows account_saved_checking; a failed copy that is not checking shows
    // account_saved_warning.
    when {
        fromSavedCopy && checking -> stringResource(R.string.account_saved_checking)
        fromSavedCopy && syncFailed -> stringResource(R.string.account_saved_warning)
        fromSavedCopy -> stringResource(R.string.account_saved_showing)
        else -> null
    }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun AccountSection(content: @Composable () -> Unit) {
    // The spacer above each card sets the 12dp gap between sections.
    Spacer(Modifier.height(12.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = CitizenDesignTokens.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // Content inside a card is padded by 12dp and spaced by 8dp.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

@Composable
private fun AccountSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
}

/** Photo, name, email and contact number as the server last confirmed them. */
@Composable
private fun AccountSummary(account: CitizenAccount, accessToken: String) {
    // Not keyed, so an old photo stays until a new load finishes. The effect below clears it at
    // once when the URL is blank.
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    // Restarts when the photo URL or the token changes, cancelling any load still in progress.
    LaunchedEffect(account.profilePhotoUrl, accessToken) {
        photo.value = if (account.profilePhotoUrl.isBlank()) null else loadProfilePhoto(account, accessToken)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The image and its gap appear only once a photo has loaded.
        photo.value?.let {
            Image(
                it.asImageBitmap(),
                citizenUiText("Profile photo", "Larawan sa profile"),
                Modifier.size(56.dp).clip(CircleShape)
            )
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            // The name falls back to the email when blank. The contact and barangay lines are
            // skipped when blank.
            Text(account.fullName.ifBlank { account.email }, fontWeight = FontWeight.Medium)
            Text(account.email, style = MaterialTheme.typography.bodySmall)
            if (account.contactNo.isNotBlank()) Text(account.contactNo, style = MaterialTheme.typography.bodySmall)
            if (account.barangay.isNotBlank()) Text("Brgy. ${account.barangay}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AccountProfileForm(account: CitizenAccount, enabled: Boolean, save: AccountSaveContext) {
    // Keyed on the server's values, so a refreshed account with a different value replaces the
    // field and discards unsaved edits. An unchanged value keeps what is typed.
    val fullName = remember(account.fullName) { mutableStateOf(account.fullName) }
    val contactNo = remember(account.contactNo) { mutableStateOf(account.contactNo) }
    // Set only when the number fails normalization on save, and cleared on every edit of the
    // number.
    val contactIssue = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    AccountSectionTitle(citizenUiText("Name and contact number", "Pangalan at numero ng telepono"))
    // The name is capped at 120 characters and the number at 50, and each edit is truncated to
    // fit.
    OutlinedTextField(
        value = fullName.value,
        onValueChange = { fullName.value = it.take(120) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(citizenFormLabel("Full name")) },
        singleLine = true
    )
    OutlinedTextField(
        value = contactNo.value,
        onValueChange = {
            contactNo.value = it.take(50)
            contactIssue.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(citizenFormLabel("Contact number")) },
        singleLine = true,
        isError = contactIssue.value,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
    )
    if (contactIssue.value) {
        Text(
            citizenUiText(
                "Enter a Philippine mobile number such as 0917 123 4567.",
                "Maglagay ng numero ng mobile gaya ng 0917 123 4567."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error
        )
    }
    CitizenPrimaryButton(
        onClick = {
            // The server keeps one canonical form; anything that has none is refused here.
            val normalized = normalizeCitizenContactNumber(contactNo.value)
            if (normalized == null) {
                // The number is flagged and the save is skipped, so nothing is sent and saving
                // stays false.
                contactIssue.value = true
                return@CitizenPrimaryButton
            }
            saving.value = true
            save.scope.launch {
                // The callback gets whether the save succeeded. It releases saving, and on success
                // it replaces the field with the normalized number that was sent. The name is
                // trimmed only here, not while typing.
                saveAccountProfile(
                    save.scope, save.vault, { saved ->
                        saving.value = false
                        if (saved) contactNo.value = normalized
                    }, save.api, fullName.value.trim(), normalized, save.sessionRefreshCoordinator, save.session,
                    save.dashboard, save.accountActivity, save.context, save.dashboardCache, save.notice,
                    save.activeRequestQuery, save.activeRequestGroup, save.displayedRequestQuery,
                    save.displayedRequestGroup, save.requestSearchGeneration, save.isDashboardLoading,
                    save.dashboardLoadIssue, save.lastDashboardSyncAtMillis, save.error
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && !saving.value
    ) {
        CitizenButtonLabel(citizenUiText("Save details", "I-save ang detalye"), Icons.Filled.Save)
    }
}

@Composable
private fun AccountBarangayPicker(account: CitizenAccount, barangays: List<String>, enabled: Boolean, save: AccountSaveContext) {
    val expanded = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    AccountSectionTitle(citizenUiText("Barangay", "Barangay"))
    Box {
        // Disabled while offline, while a save runs, or when the dashboard lists no barangays.
        CitizenOutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !saving.value && barangays.isNotEmpty()
        ) {
            // The button shows the current barangay, or a prompt when none is set.
            CitizenButtonLabel(
                account.barangay.ifBlank { citizenUiText("Choose your barangay", "Piliin ang iyong barangay") },
                Icons.Filled.Place
            )
        }
        // Choosing the current barangay only closes the menu. Any other choice closes it and
        // starts a save.
        DropdownMenu(expanded.value, { expanded.value = false }) {
            barangays.forEach { barangay ->
                DropdownMenuItem(
                    text = { Text(barangay) },
                    onClick = {
                        expanded.value = false
                        if (barangay == account.barangay) return@DropdownMenuItem
                        saving.value = true
                        save.scope.launch {
                            // The finally block releases saving even when the update throws or the
                            // coroutine is cancelled.
                            try {
                                updateBarangayWithRefresh(
                                    save.api, barangay, save.vault, save.sessionRefreshCoordinator, save.session,
                                    save.dashboard, save.accountActivity, save.context, save.dashboardCache, save.notice,
                                    save.activeRequestQuery, save.activeRequestGroup, save.displayedRequestQuery,
                                    save.displayedRequestGroup, save.requestSearchGeneration, save.isDashboardLoading,
                                    save.scope, save.dashboardLoadIssue, save.lastDashboardSyncAtMillis, save.error
                                )
                            } finally {
                                saving.value = false
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * The email and its verification. A new address is asked for first; once its link was opened,
 * the pending address is confirmed with the password.
 */
@Composable
private fun AccountEmailForm(
    account: CitizenAccount,
    enabled: Boolean,
    isResendingVerification: Boolean,
    onResendVerification: () -> Unit,
    save: AccountSaveContext
) {
    // Not keyed, so typed values persist across account refreshes. A successful request clears
    // both fields, and a confirmation clears the password.
    val newEmail = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AccountSectionTitle(citizenFormLabel("Account email"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(account.email, Modifier.weight(1f))
        Text(
            if (account.emailVerified) citizenUiText("Verified", "Beripikado") else citizenUiText("Not verified", "Hindi pa beripikado"),
            style = MaterialTheme.typography.labelMedium,
            color = if (account.emailVerified) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
    }
    // Resending is offered only while the email is unverified, and it is disabled while a resend
    // runs.
    if (!account.emailVerified) {
        CitizenOutlinedButton(onClick = onResendVerification, enabled = !isResendingVerification) {
            CitizenButtonLabel(text = "Resend verification email", icon = Icons.Filled.Email)
        }
    }
    // A non-blank pending address switches the form to confirmation: the new-email field is hidden
    // and the button confirms instead of requesting.
    val pending = account.pendingEmail.trim()
    if (pending.isNotEmpty()) {
        Text(
            citizenUiText(
                "Waiting for $pending. Open the link we sent there, then confirm here.",
                "Hinihintay ang $pending. Buksan ang link na ipinadala namin doon, saka kumpirmahin dito."
            ),
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        OutlinedTextField(
            value = newEmail.value,
            onValueChange = { newEmail.value = it.take(190) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(citizenUiText("New email", "Bagong email")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
    }
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it.take(200) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(citizenUiText("Your password", "Ang iyong password")) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
    // A request needs only an '@' in the new address, so "a@" passes here; a confirmation needs
    // only the password. Both also need online data and no request in flight.
    val ready = enabled && !busy.value && password.value.isNotBlank() && (pending.isNotEmpty() || newEmail.value.contains('@'))
    // The password is read when the button is pressed, so edits made while the request runs do not
    // change what is sent.
    CitizenPrimaryButton(
        onClick = {
            busy.value = true
            val secret = password.value
            save.scope.launch {
                if (pending.isNotEmpty()) {
                    // busy is released in the callback, and a confirmed change also clears the
                    // password.
                    confirmEmailChange(
                        pending, secret, save.api, save.vault, save.sessionRefreshCoordinator, save.context,
                        save.dashboardCache, save.session, save.dashboard, save.isDashboardLoading,
                        save.dashboardLoadIssue, save.lastDashboardSyncAtMillis, save.accountActivity,
                        save.activeRequestQuery, save.activeRequestGroup, save.displayedRequestQuery,
                        save.displayedRequestGroup, save.requestSearchGeneration, save.notice, save.error, save.scope
                    ) { confirmed ->
                        busy.value = false
                        if (confirmed) password.value = ""
                    }
                } else {
                    val address = newEmail.value.trim()
                    try {
                        // Sent with whatever access token is current, or an empty one when there
                        // is no session. The reply text becomes the notice.
                        val message = requestEmailChange(save.api, save.session.value?.accessToken.orEmpty(), address, secret)
                        // The pending address shows at once; the refresh brings the server's own copy.
                        save.dashboard.value = save.dashboard.value?.let {
                            // Only pendingEmail changes. A null dashboard or account stays null.
                            it.copy(account = it.account?.copy(pendingEmail = address))
                        }
                        save.notice.value = message
                        save.error.value = null
                        newEmail.value = ""
                        password.value = ""
                        // The refresh runs inside the try block. If it fails after a successful
                        // request, its message is shown as the error while the notice set above
                        // stays.
                        save.refresh()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so it is not shown as an error. The message of
                        // any other exception becomes the error.
                        throw cancelled
                    } catch (failure: Exception) {
                        save.error.value = failure.message
                    } finally {
                        // busy is released on every path, including cancellation.
                        busy.value = false
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = ready
    ) {
        CitizenButtonLabel(
            if (pending.isNotEmpty()) citizenUiText("Confirm new email", "Kumpirmahin ang bagong email")
            else citizenUiText("Change email", "Palitan ang email"),
            Icons.Filled.Email
        )
    }
}

@Composable
private fun AccountActivityList(activity: List<CitizenActivity>, enabled: Boolean, save: AccountSaveContext) {
    // The loader receives this holder, and the button stays disabled while it is true.
    val loading = remember { mutableStateOf(false) }
    AccountSectionTitle(citizenUiText("Account activity", "Aktibidad ng account"))
    // Entries render as stored, with createdAt shown as its raw string. An empty list shows only
    // the button.
    activity.forEach { entry ->
        Column {
            Text(entry.title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            if (entry.details.isNotBlank()) Text(entry.details, style = MaterialTheme.typography.bodySmall)
            Text(entry.createdAt, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    CitizenOutlinedButton(
        onClick = {
            save.scope.launch {
                // A new loader is built for each press and given every holder it may update.
                AccountActivityLoader(
                    loading, save.api, save.vault, save.sessionRefreshCoordinator, save.session, save.dashboard,
                    save.accountActivity, save.context, save.dashboardCache, save.notice, save.activeRequestQuery,
                    save.activeRequestGroup, save.displayedRequestQuery, save.displayedRequestGroup,
                    save.requestSearchGeneration, save.isDashboardLoading, save.error
                ).load()
            }
        },
        enabled = enabled && !loading.value
    ) {
        CitizenButtonLabel(citizenUiText("Show recent activity", "Ipakita ang mga kamakailang aktibidad"), Icons.Filled.History)
    }
}

/** Theme and font, saved at once and applied by the root's theme. */
@Composable
private fun AccountDisplayChoices(
    displayPreferences: DisplayPreferences,
    displayTheme: MutableState<CitizenTheme>,
    displayFont: MutableState<CitizenFont>
) {
    AccountSectionTitle(citizenUiText("Display", "Itsura"))
    // The explicit type arguments make each mapped lambda a composable that takes the Modifier the
    // adaptive group supplies. There is one choice per enum entry.
    CitizenAdaptiveActionGroup(CitizenTheme.entries.map<CitizenTheme, @Composable (Modifier) -> Unit> { theme ->
        val label = when (theme) {
            CitizenTheme.LIGHT -> citizenUiText("Light", "Maliwanag")
            CitizenTheme.DARK -> citizenUiText("Dark", "Madilim")
            CitizenTheme.SYSTEM -> citizenUiText("Device setting", "Setting ng telepono")
        }
        { modifier ->
            AccountChoice(label, displayTheme.value == theme, modifier) {
                // Theme and font are always saved as a pair, the current font with the new theme,
                // so changing one keeps the other.
                displayTheme.value = theme
                displayPreferences.save(theme, displayFont.value)
            }
        }
    })
    CitizenAdaptiveActionGroup(CitizenFont.entries.map<CitizenFont, @Composable (Modifier) -> Unit> { font ->
        val label = when (font) {
            CitizenFont.MODERN -> citizenUiText("Modern font", "Modernong font")
            CitizenFont.ROUNDED -> citizenUiText("Rounded font", "Bilugang font")
            CitizenFont.CLASSIC -> citizenUiText("Classic font", "Klasikong font")
        }
        { modifier ->
            AccountChoice(label, displayFont.value == font, modifier) {
                // The same pairing holds the other way: the new font is saved with the current
                // theme.
                displayFont.value = font
                displayPreferences.save(displayTheme.value, font)
            }
        }
    })
}

@Composable
private fun AccountChoice(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    CitizenOutlinedButton(onClick, modifier) {
        // The selected choice gets a check icon, and the others show plain text.
        if (selected) CitizenButtonLabel(label, Icons.Filled.CheckCircle) else CitizenButtonText(label)
    }
}

@Composable
private fun AccountCitywideAlerts(context: Context, dashboard: Dashboard, senderVerified: Boolean) {
    // The status is built from the dashboard's push-ready flag and project id, together with
    // whether the data is live. Each status below has its own message.
    val status = MyDasmaFcm.citywideAlertStatus(
        context, dashboard.citywidePushReady, senderVerified, dashboard.citywidePushProjectId
    )
    AccountSectionTitle(citizenUiText("Citywide alerts", "Mga alerto sa buong lungsod"))
    Text(
        when (status) {
            CitywideAlertStatus.NOT_CONFIGURED -> citizenUiText("Alerts are not set up in this app.", "Hindi naka-set up ang alerto sa app na ito.")
            CitywideAlertStatus.SERVER_UNVERIFIED -> citizenUiText("Waiting for the city server to confirm alerts.", "Hinihintay ang kumpirmasyon ng server ng lungsod.")
            CitywideAlertStatus.SERVER_NOT_READY -> citizenUiText("The city has not turned on phone alerts yet.", "Hindi pa binubuksan ng lungsod ang alerto sa telepono.")
            CitywideAlertStatus.APP_CONFIGURATION_MISMATCH -> citizenUiText("This app's alert setup does not match the city's. Update the app.", "Hindi tugma ang setup ng alerto ng app. I-update ang app.")
            CitywideAlertStatus.DISABLED -> citizenUiText("Notifications are turned off for MyGenTri.", "Naka-off ang notification ng MyGenTri.")
            CitywideAlertStatus.ANDROID_PERMISSION_REQUIRED -> citizenUiText("Allow MyGenTri to post notifications to get alerts.", "Payagan ang MyGenTri na magpakita ng notification.")
            CitywideAlertStatus.CONNECTING -> citizenUiText("Connecting to citywide alerts…", "Kumokonekta sa mga alerto…")
            CitywideAlertStatus.RETRYING -> citizenUiText("Alert connection failed; retrying.", "Nabigo ang koneksyon sa alerto; sinusubukang muli.")
            CitywideAlertStatus.READY -> citizenUiText("Citywide alerts are on.", "Bukas ang mga alerto sa buong lungsod.")
        },
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun AccountDeletion(enabled: Boolean, save: AccountSaveContext) {
    // Not keyed, and cleared only when this section leaves composition.
    val password = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    AccountSectionTitle(citizenUiText("Delete account", "Burahin ang account"))
    Text(
        citizenUiText(
            "This removes your MyGenTri account and signs you out on every device. It cannot be undone.",
            "Buburahin nito ang iyong MyGenTri account at isa-sign out ka sa lahat ng device. Hindi na ito maibabalik."
        ),
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it.take(200) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(citizenUiText("Password to delete account", "Password para burahin ang account")) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
    // Needs a non-blank password and online data, and the password is read when the button is
    // pressed.
    CitizenOutlinedButton(
        onClick = {
            deleting.value = true
            val secret = password.value
            save.scope.launch {
                try {
                    // A new EncryptedFormDraftStore is passed in along with the root's holders,
                    // including guestAuthMode and error.
                    deleteAccountAndSignOut(
                        secret, save.api, save.vault, save.sessionRefreshCoordinator, save.context, save.dashboardCache,
                        EncryptedFormDraftStore(save.context), save.session, save.dashboard, save.isDashboardLoading,
                        save.accountActivity, save.guestAuthMode, save.activeRequestQuery, save.activeRequestGroup,
                        save.displayedRequestQuery, save.displayedRequestGroup, save.requestSearchGeneration,
                        save.notice, save.error
                    )
                } finally {
                    // deleting is released even when the call throws or is cancelled.
                    deleting.value = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && !deleting.value && password.value.isNotBlank()
    ) {
        CitizenButtonLabel(citizenUiText("Delete my account", "Burahin ang aking account"), Icons.Filled.Delete)
    }
}

@Composable
private fun AccountSignOut(language: String, onSignOut: () -> Unit) {
    // A 20dp spacer sets sign-out apart from the card above it.
    Spacer(Modifier.height(20.dp))
    CitizenOutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
        CitizenButtonLabel(text = NativeStatusMessages.text(language, "sign_out"), icon = Icons.Filled.Logout)
    }
}
