/*
 * Lets a guest sign in, create an account or ask for a password reset link, with English and
 * Filipino text. Each request is handed as a block to one of two view models, and their state
 * flows are collected here. LaunchedEffect blocks react to each new state: a success goes to
 * onAuthenticated, or becomes a recovery message; a failure message is copied into formError
 * before the attempt is consumed. submitAuthentication applies the same checks that enable the
 * button before it picks the registration or the sign-in path. citizenAccountFormIssueText turns
 * each form-rule issue into its message.
 */
package com.telberel.mydasma

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** The account privacy notice a new account agrees to; the server records which one. */
internal const val CITIZEN_ACCOUNT_PRIVACY_NOTICE_VERSION = "account-privacy-v1"

/**
 * Sign in, create an account, or ask for a password reset link. The requests run in the view
 * models MainActivity hands in, so a rotation neither repeats nor loses one; a success is applied
 * once through onAuthenticated.
 */
@Composable
internal fun AccountAuthScreen(
    mode: GuestAuthMode,
    api: ApiClient,
    vault: SecureSessionStore,
    accountRegistrationViewModel: AccountRegistrationViewModel,
    citizenAuthRequestViewModel: CitizenAuthRequestViewModel,
    onAuthenticated: (ApiSession, CitizenAccount, String?) -> Unit,
    onClose: () -> Unit
) {
    // Keyed on mode, so a new mode from the caller resets the register/sign-in choice. The toggle
    // near the bottom flips it in place and leaves every typed field alone.
    val registering = remember(mode) { mutableStateOf(mode == GuestAuthMode.REGISTER) }
    // The field holders use remember with no key. They survive the register/sign-in toggle and a
    // change of mode, but they are dropped whenever this composable leaves composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val accountPrivacyAcknowledged = remember { mutableStateOf(false) }
    // formError holds the latest failure from either request or from onAuthenticated, and it is
    // cleared before every new request. recoveryMessage holds the reset reply and is cleared only
    // by a new reset request or by the mode toggle.
    var formError by remember { mutableStateOf<String?>(null) }
    var recoveryMessage by remember { mutableStateOf<String?>(null) }
    // Lets the reset-link button move focus to the email field when the recovery action asks for
    // it.
    val emailFocus = remember { FocusRequester() }
    // May be null. Every use below goes through submit, which receives it as a nullable
    // controller.
    val keyboard = LocalSoftwareKeyboardController.current
    // Both view models report through AccountRegistrationSubmissionState, so the two effects below
    // branch on the same Succeeded and Failed cases.
    val registration by accountRegistrationViewModel.state.collectAsState()
    val authRequest by citizenAuthRequestViewModel.state.collectAsState()
    // True while either view model is submitting. It disables the submit button, the reset-link
    // button and the mode toggle, and it swaps the button label, so these controls cannot start a
    // second request while one is running.
    val accountActionSubmitting = registration is AccountRegistrationSubmissionState.Submitting ||
        authRequest is AccountRegistrationSubmissionState.Submitting

    // Runs again for each new registration state. A success is applied through applySuccess with
    // its attempt id. runCatching turns any exception from onAuthenticated into formError instead
    // of letting it escape the effect.
    LaunchedEffect(registration) {
        when (val state = registration) {
            is AccountRegistrationSubmissionState.Succeeded -> accountRegistrationViewModel.applySuccess(state.attemptId) {
                runCatching { onAuthenticated(it.session, it.account, it.message) }.onFailure { failure -> formError = failure.message }
            }
            is AccountRegistrationSubmissionState.Failed -> {
                // The message is copied into local state before consume is called with the attempt
                // id, so it stays on screen whatever state the view model moves to next.
                formError = state.message
                accountRegistrationViewModel.consume(state.attemptId)
            }
            else -> Unit
        }
    }
    // Sign-in and the password reset share this view model, so a success is either a session to
    // hand on or a reset reply. SignedIn passes a null message to onAuthenticated, whereas
    // registration passes the message from its own result.
    LaunchedEffect(authRequest) {
        when (val state = authRequest) {
            is AccountRegistrationSubmissionState.Succeeded -> citizenAuthRequestViewModel.applySuccess(state.attemptId) { result ->
                when (result) {
                    is CitizenAuthResult.SignedIn -> runCatching { onAuthenticated(result.session, result.account, null) }
                        .onFailure { formError = it.message }
                    is CitizenAuthResult.RecoveryRequested -> { recoveryMessage = result.message }
                }
            }
            is AccountRegistrationSubmissionState.Failed -> {
                // Same order as for registration: the message is kept locally, then the attempt is
                // consumed.
                formError = state.message
                citizenAuthRequestViewModel.consume(state.attemptId)
            }
            else -> Unit
        }
    }
    // The system back gesture closes the screen the same way as the Back button.
    BackHandler(onBack = onClose)

    // Built anew on each composition from the current busy flag and field holders. The first
    // lambda is the registration path and the second is the sign-in path, and each clears
    // formError before it submits.
    val submit = AccountAuthSubmitAction(
        accountActionSubmitting,
        keyboard,
        { draft ->
            formError = null
            // The block given to submit builds the call and invokes it. vault.deviceId() is read
            // inside the block, so it is read when the view model runs the block, not when the
            // form is built.
            accountRegistrationViewModel.submit {
                CitizenRegistrationCall(
                    api,
                    CitizenRegistrationRequest(draft.email, draft.password, draft.privacyConsent, draft.privacyNoticeVersion),
                    vault.deviceId()
                )()
            }
        },
        { address, secret ->
            formError = null
            // The sign-in call is given the vault; the reset call further down is not. Its outcome
            // arrives through the authRequest effect above.
            citizenAuthRequestViewModel.submit { CitizenSignInCall(api, address, secret, vault)() }
        },
        registering, email, password, confirmPassword, accountPrivacyAcknowledged
    )

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClose) { Text(citizenFormLabel("Back")) }
            Text(
                if (registering.value) citizenUiText("Create your MyGenTri account", "Gumawa ng MyGenTri account")
                else citizenUiText("Sign in to MyGenTri", "Mag-sign in sa MyGenTri"),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() }
            )
            // Each edit keeps at most the first 190 characters, so pasting 250 characters leaves
            // 190. Both password fields cap at 200 the same way.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.take(190) },
                modifier = Modifier.fillMaxWidth().focusRequester(emailFocus),
                label = { Text(citizenFormLabel("Email")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
            )
            // The IME action is Done only when signing in. While registering this key is Next, so
            // the done action fires from the confirmation field instead.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(citizenFormLabel("Password")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (registering.value) ImeAction.Next else ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { submit() })
            )
            // The confirmation field, the consent checkbox and the rule messages are composed only
            // in registration mode. Their values stay in state while they are hidden.
            if (registering.value) {
                OutlinedTextField(
                    value = confirmPassword.value,
                    onValueChange = { confirmPassword.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(citizenFormLabel("Confirm password")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() })
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(accountPrivacyAcknowledged.value, { accountPrivacyAcknowledged.value = it })
                    Text(citizenFormLabel("I agree to the data privacy notice."), style = MaterialTheme.typography.bodyMedium)
                }
                // Rules show only once something is typed, so an empty form is not a wall of errors.
                if (email.value.isNotEmpty() || password.value.isNotEmpty()) {
                    // Checked against the trimmed email, the same value that the enabling check
                    // and the submit use. Each issue becomes its own error line.
                    citizenAccountFormIssues(
                        email.value.trim(), password.value, confirmPassword.value, accountPrivacyAcknowledged.value
                    ).forEach {
                        Text(citizenAccountFormIssueText(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // The error and the reset reply are shown in different colours, and both can be
            // visible at once.
            formError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            recoveryMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Enabled by the same check that submitAuthentication applies, given the trimmed
            // email, so the button and the done key agree.
            CitizenPrimaryButton(
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmitCitizenAuthentication(
                    registering.value, accountActionSubmitting, email.value.trim(), password.value,
                    confirmPassword.value, accountPrivacyAcknowledged.value
                )
            ) {
                CitizenButtonText(
                    when {
                        accountActionSubmitting -> "Submitting…"
                        registering.value -> citizenUiText("Create account", "Gumawa ng account")
                        else -> citizenUiText("Sign in", "Mag-sign in")
                    }
                )
            }
            // The reset-link button is offered only while signing in.
            if (!registering.value) {
                // citizenPasswordRecoveryAction decides from the trimmed email and the busy flag.
                // WAIT does nothing, FOCUS_EMAIL moves the user to the email field, and
                // REQUEST_LINK sends the reset.
                CitizenOutlinedButton(
                    onClick = {
                        when (citizenPasswordRecoveryAction(email.value.trim(), accountActionSubmitting)) {
                            CitizenPasswordRecoveryAction.WAIT -> Unit
                            CitizenPasswordRecoveryAction.FOCUS_EMAIL -> emailFocus.requestFocus()
                            CitizenPasswordRecoveryAction.REQUEST_LINK -> {
                                formError = null
                                recoveryMessage = null
                                // The address is captured before the block is queued, so edits
                                // made while the request runs do not change what is sent. The
                                // reply returns as RecoveryRequested in the authRequest effect.
                                val address = email.value.trim()
                                citizenAuthRequestViewModel.submit { PasswordResetCall(api, address)() }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !accountActionSubmitting
                ) {
                    CitizenButtonLabel(
                        text = citizenUiText("Email me a password reset link", "Padalhan ako ng link para sa bagong password"),
                        icon = Icons.Filled.Email
                    )
                }
            }
            // Flipping the mode clears both messages but keeps everything typed, including the
            // confirmation and the consent.
            TextButton(
                onClick = {
                    registering.value = !registering.value
                    formError = null
                    recoveryMessage = null
                },
                enabled = !accountActionSubmitting
            ) {
                Text(
                    if (registering.value) citizenUiText("I already have an account", "May account na ako")
                    else citizenUiText("Create an account", "Gumawa ng account")
                )
            }
        }
    }
}

/**
 * Sends the form as it stands when the button or the keyboard's done key is pressed. The same
 * checks that enable the button apply, so the keyboard cannot send what the button would not.
 */
internal fun submitAuthentication(
    accountActionSubmitting: Boolean,
    keyboard: SoftwareKeyboardController?,
    onRegister: (CitizenAccountRegistrationDraft) -> Unit,
    onLogin: (String, String) -> Unit,
    registering: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    accountPrivacyAcknowledged: MutableState<Boolean>
) {
    // The email is trimmed for both the check and the request. The password is used exactly as
    // typed.
    val address = email.value.trim()
    // A failing check returns before the keyboard is touched, so a rejected done key leaves the
    // keyboard open and sends nothing.
    if (!canSubmitCitizenAuthentication(
            registering.value, accountActionSubmitting, address, password.value,
            confirmPassword.value, accountPrivacyAcknowledged.value
        )
    ) return
    // The keyboard is hidden only once the form has passed and is about to be sent.
    keyboard?.hide()
    if (registering.value) {
        // The draft carries the consent flag and the notice version constant, and the registration
        // request passes both to the server.
        onRegister(
            CitizenAccountRegistrationDraft(
                address, password.value, accountPrivacyAcknowledged.value, CITIZEN_ACCOUNT_PRIVACY_NOTICE_VERSION
            )
        )
    } else {
        onLogin(address, password.value)
    }
}

/**
 * Maps each form issue to its bilingual message. Because this is a when expression with no else
 * branch, it must cover every issue value, so a new issue kind needs a message here before the
 * code compiles.
 */
@Composable
private fun citizenAccountFormIssueText(issue: CitizenAccountFormIssue): String = when (issue) {
    CitizenAccountFormIssue.EMAIL -> citizenUiText("Enter a valid email address.", "Maglagay ng wastong email.")
    CitizenAccountFormIssue.PASSWORD_STRENGTH -> citizenUiText(
        "Use at least 10 characters with an upper-case letter, a lower-case letter and a number.",
        "Gumamit ng hindi bababa sa 10 character na may malaking titik, maliit na titik at numero."
    )
    CitizenAccountFormIssue.PASSWORD_CONFIRMATION -> citizenUiText("The two passwords must match.", "Dapat magkapareho ang dalawang password.")
    CitizenAccountFormIssue.PRIVACY -> citizenUiText("Agree to the data privacy notice to continue.", "Sumang-ayon sa abiso sa privacy ng datos upang magpatuloy.")
}
