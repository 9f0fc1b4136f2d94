/*
 * Runs the resident enrollment screens. Each field lives in remembered Compose state, and the step
 * validators read that state on every recomposition. Text is reconciled between a server draft and
 * an encrypted copy on the phone. Photos, pins and evidence are gathered through launchers and
 * gateway calls, and a single submit coroutine takes all of it. The load effect must finish and
 * set draftReady before the step checkpoint writes, and the location fields must be confirmed by
 * the server before the home step passes.
 */
package com.telberel.mydasma

import android.Manifest
import android.app.DatePickerDialog
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleEventObserver
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Resident setup: the full profile in three steps (identity, home, review), a correction of only
 * the fields the barangay named, or the status of a profile under review, as the dashboard's
 * profile stage decides.
 */
@Composable
internal fun CompleteResidentProfileScreen(
    dashboard: Dashboard?,
    gateway: ResidentEnrollmentGateway,
    onSubmit: (CitizenResidentProfileDraft, Uri?, (Boolean, String?) -> Unit) -> Unit,
    onSubmitCorrection: (Long, Map<String, String>, Uri?, String?, String?, (Boolean) -> Unit) -> Unit,
    onDraftChanged: () -> Unit,
    onBack: () -> Unit
) {
    // No form is built until a dashboard exists, so every form below can rely on a non-null
    // dashboard and its account, barangay list and enrollment.
    if (dashboard == null) {
        Text(citizenUiText("Loading your resident profile…", "Nilo-load ang iyong resident profile…"))
        return
    }
    // The editor mode comes from the profile setup and enrollment together. The !! in the
    // correction branch means the enrollment must be non-null whenever that mode is chosen;
    // otherwise the screen throws.
    when (residentProfileEditorMode(dashboard.profileSetup, dashboard.residentEnrollment)) {
        ResidentProfileEditorMode.FULL_PROFILE -> ResidentFullProfileForm(dashboard, gateway, onSubmit, onDraftChanged, onBack)
        ResidentProfileEditorMode.SELECTIVE_CORRECTION ->
            ResidentCorrectionForm(dashboard.residentEnrollment!!, onSubmitCorrection)
        ResidentProfileEditorMode.STATUS_ONLY -> ResidentProfileStatus(dashboard)
    }
}

/**
 * The options are stored as these English strings. Only the chip label is translated, so saved
 * values stay the same whatever the display language.
 */
private val residentSexOptions = listOf("Male", "Female")
private val residentCivilStatusOptions = listOf("Single", "Married", "Widowed", "Separated")
private val residentRelationshipOptions = listOf("Spouse", "Son", "Daughter", "Parent", "Sibling", "Relative", "Other")
private val residentPhotoConsentOptions = listOf("Self consent", "Parent or guardian consent")

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ResidentChoiceRow(label: String, options: List<String>, selected: String, onSelected: (String) -> Unit) {
    // A chip is highlighted only when its option equals the selected string exactly, so an empty
    // selection highlights none. Tapping any chip reports that option, even the one already
    // selected.
    Text(citizenFormLabel(label), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelected(option) }, label = { Text(citizenFormOption(option)) })
        }
    }
}

@Composable
private fun ResidentTextField(label: String, state: MutableState<String>) {
    // Every keystroke writes straight into the caller's state, so validation and draft snapshots
    // derived from that state see the text at once.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(citizenFormLabel(label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ResidentFullProfileForm(
    dashboard: Dashboard,
    gateway: ResidentEnrollmentGateway,
    onSubmit: (CitizenResidentProfileDraft, Uri?, (Boolean, String?) -> Unit) -> Unit,
    onDraftChanged: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The account id falls back to 0 when there is no session. Progress keys and phone drafts are
    // then filed under account 0.
    val vault = remember { SecureSessionStore(context) }
    val accountId = remember { vault.sessionAccountId() ?: 0L }
    val progressStore = remember { EncryptedFormDraftStore(context) }
    // The saved step is kept per account, so two accounts on one phone do not resume each other's
    // step.
    val progressKey = "resident-progress:$accountId"
    val phoneDraftStore = remember { ResidentEnrollmentTextDraftStore(context) }
    val submissionRecovery = remember { ResidentSubmissionRecoveryStore(context) }
    // Coroutines launched from click handlers read the gateway through this State, so they use the
    // newest gateway even if the parameter changes after launch.
    val currentGateway = rememberUpdatedState(gateway)

    val step = remember { mutableStateOf(1) }
    val firstName = remember { mutableStateOf("") }
    val middleName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val suffix = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    val sex = remember { mutableStateOf("") }
    val civilStatus = remember { mutableStateOf("") }
    val contactNo = remember { mutableStateOf(dashboard.account?.contactNo.orEmpty()) }
    val barangay = remember { mutableStateOf(dashboard.account?.barangay.orEmpty()) }
    val householdMode = remember { mutableStateOf("") }
    val householdQuery = remember { mutableStateOf("") }
    val householdChoices = remember { mutableStateOf(emptyList<MobileHouseholdChoice>()) }
    val householdChoice = remember { mutableStateOf<MobileHouseholdChoice?>(null) }
    val relationshipToHead = remember { mutableStateOf("") }
    val registeredLocality = remember { mutableStateOf("") }
    val areaState = remember { mutableStateOf(ResidentAreaListState("", emptyList())) }
    val blkLot = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val landmark = remember { mutableStateOf("") }
    val membershipDate = remember { mutableStateOf("") }
    val housePhotoUri = remember { mutableStateOf<Uri?>(null) }
    val locationLatitude = remember { mutableStateOf("") }
    val locationLongitude = remember { mutableStateOf("") }
    val locationAccuracyMeters = remember { mutableStateOf("") }
    // A pin starts out as a hand-placed map pin at zoom 18. The GPS capture overwrites the source
    // but never the zoom.
    val locationSource = remember { mutableStateOf("manual_map") }
    val locationZoom = remember { mutableStateOf("18") }
    val locationValidationToken = remember { mutableStateOf("") }
    // Holds the message from a failed capture or failed boundary check. It is cleared when either
    // one succeeds.
    val pinIssue = remember { mutableStateOf<String?>(null) }
    val residentPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val residentPhotoCapturedAt = remember { mutableStateOf("") }
    val photoConsentBasis = remember { mutableStateOf("") }
    val privacyConsent = remember { mutableStateOf(false) }
    val residencyEvidenceUri = remember { mutableStateOf<Uri?>(null) }
    val residencyEvidenceName = remember { mutableStateOf("") }
    val residencyEvidenceMimeType = remember { mutableStateOf<String?>(null) }
    // The device location sent with the submission, apart from the home's pin.
    val submissionLocationPermission = remember { mutableStateOf("not_requested") }
    val submissionLocationStatus = remember { mutableStateOf("not_requested") }
    val submissionLocationLatitude = remember { mutableStateOf<String?>(null) }
    val submissionLocationLongitude = remember { mutableStateOf<String?>(null) }
    val submissionLocationAccuracyMeters = remember { mutableStateOf<String?>(null) }
    val submissionLocationSource = remember { mutableStateOf("") }
    val submissionLocationCapturedAt = remember { mutableStateOf<String?>(null) }
    val submissionLocationMockReported = remember { mutableStateOf(false) }
    val submissionLocationLoading = remember { mutableStateOf(false) }
    val submissionLocationNotice = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val issues = remember { mutableStateOf(emptyList<String>()) }
    // Read once on first composition. A pending id makes the submit button skip field validation
    // so the waiting submission can be checked again.
    val pendingRecoveryId = remember { mutableStateOf(submissionRecovery.pendingId(accountId)) }
    val precheckToken = remember { mutableStateOf("") }
    val precheckIdentityKey = remember { mutableStateOf("") }
    // Generated once per screen instance and kept across recompositions, so repeated submit
    // attempts from this screen carry the same id.
    val clientRegistrationId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Server draft bookkeeping: the revision the next save expects and the basis the phone's text
    // copy was typed over.
    val expectedDraftRevision = remember { mutableStateOf<Long?>(null) }
    val currentServerBasis = remember { mutableStateOf<String?>(null) }
    val savedServerValues = remember { mutableStateOf(emptyMap<String, String>()) }
    // Set when the phone's copy and a newer server draft disagree. While true, the comparison card
    // is shown above the form.
    val draftComparisonRequired = remember { mutableStateOf(false) }
    val showDraftComparison = remember { mutableStateOf(false) }
    val comparisonDraft = remember { mutableStateOf<ResidentEnrollmentDraftState?>(null) }
    val comparisonLoaded = remember { mutableStateOf(false) }
    val draftActionRunning = remember { mutableStateOf(false) }
    val draftNotice = remember { mutableStateOf<String?>(null) }
    // Set by the discard action and by submission. When set, the screen skips writing its typed
    // text to the phone copy as it leaves.
    val suppressPhoneCheckpointOnExit = remember { mutableStateOf(false) }
    // Stays false until the load effect has finished, which keeps the step checkpoint and the exit
    // flush from saving an empty form.
    val draftReady = remember { mutableStateOf(false) }

    // These 16 keys are the only fields the drafts carry. Photos, pin coordinates, consent and
    // evidence are never restored from a draft.
    val textFields = mapOf(
        "contact_no" to contactNo, "first_name" to firstName, "middle_name" to middleName, "last_name" to lastName,
        "suffix" to suffix, "birth_date" to birthDate, "sex" to sex, "civil_status" to civilStatus,
        "barangay_name" to barangay, "registered_locality" to registeredLocality, "blk_lot" to blkLot,
        "street" to street, "landmark" to landmark, "household_mode" to householdMode,
        "relationship_to_head" to relationshipToHead, "membership_effective_date" to membershipDate
    )
    // Keys missing from textFields are ignored, and fields absent from the map keep their current
    // value.
    fun applyValues(values: Map<String, String>) = values.forEach { (key, value) -> textFields[key]?.value = value }
    // Rebuilt on every recomposition. Blank fields are dropped, so a form with only a first name
    // yields a one-entry map, and an untouched form yields an empty one.
    val phoneValues = textFields.mapValues { it.value.value }.filterValues { it.isNotBlank() }

    // The server draft first, then the phone's own copy: applied when it was typed over this same
    // server draft, offered for comparison when the server's draft moved on since.
    LaunchedEffect(accountId) {
        // If the load fails it is treated as an empty server draft, so the phone copy can still be
        // applied.
        val server = runCatching { gateway.loadDraft() }.getOrNull() ?: ResidentEnrollmentDraftState(emptyMap())
        // The basis fingerprints this server draft. A phone copy typed over a different basis
        // needs comparison before it may win.
        val basis = phoneDraftStore.serverBasis(server.savedAt, server.values)
        expectedDraftRevision.value = server.revision
        currentServerBasis.value = basis
        savedServerValues.value = server.values
        applyValues(server.values)
        val phone = phoneDraftStore.readSnapshot(accountId)
        when {
            // The phone's text is shown on screen, but the comparison card is forced. It opens
            // only when the phone copy differs from the server values, was typed over another
            // basis, and the server holds real text.
            phone != null && phone.values != server.values && phone.needsComparison(basis) && server.hasSavedText -> {
                applyValues(phone.values)
                draftComparisonRequired.value = true
            }
            // The phone copy matches the current server basis, so it simply overrides the server
            // values field by field.
            phone != null && !phone.needsComparison(basis) -> applyValues(phone.values)
            // This runs only when no phone copy applied. It also covers a phone copy equal to the
            // server values, or one with a stale basis when the server has no text.
            server.hasSavedText -> draftNotice.value = "Your draft saved on MyGenTri was restored."
        }
        // A missing or non-numeric saved step reads as 1.
        val savedStep = progressStore.read(progressKey)["step"]?.toIntOrNull() ?: 1
        // The saved step is trimmed by what was actually restored, based on a first name plus
        // birthdate and on a barangay.
        step.value = residentDraftResumeStep(savedStep, firstName.value.isNotBlank() && birthDate.value.isNotBlank(), barangay.value.isNotBlank())
        draftReady.value = true
    }
    // The checkpoint saves only the step number, gated by draftReady so the default step 1 cannot
    // overwrite the saved step before the load effect has set it.
    CitizenTextDraftCheckpoint(progressStore, progressKey, { mapOf("step" to step.value.toString()) }, { draftReady.value })
    // The newest typed text goes to the phone's copy when the screen leaves.
    val latestSuppress = rememberUpdatedState(suppressPhoneCheckpointOnExit.value)
    val latestEntered = rememberUpdatedState(phoneValues.isNotEmpty() && draftReady.value)
    val latestPhoneValues = rememberUpdatedState(phoneValues)
    val latestSavedServer = rememberUpdatedState(savedServerValues.value)
    val latestBasis = rememberUpdatedState(currentServerBasis.value)
    val latestRevision = rememberUpdatedState(expectedDraftRevision.value)
    val latestCompare = rememberUpdatedState(draftComparisonRequired.value)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, accountId) {
        val observer = LifecycleEventObserver { _, _ -> }
        lifecycle.addObserver(observer)
        // The effect's result is this flush object. It is built from the observer added above and
        // from the latest-value States, and it decides at dispose time whether the typed text goes
        // to the phone copy.
        FlushLatestTextOnDispose(
            lifecycle, observer, accountId, this, latestSuppress, latestEntered, latestPhoneValues, latestSavedServer,
            context, phoneDraftStore, latestBasis, latestPhoneValues, latestRevision, latestCompare
        )
    }
    // Restarts whenever the barangay text changes. An empty barangay leaves the previous area
    // state untouched.
    LaunchedEffect(barangay.value) {
        if (barangay.value.isBlank()) return@LaunchedEffect
        // Each reload takes the next request id. Begin and finish both receive that id along with
        // the barangay it was made for.
        val requestId = areaState.value.requestId + 1
        areaState.value = residentAreaBeginReload(ResidentAreaListState(barangay.value, emptyList(), requestId = requestId - 1), requestId)
        // A failed area lookup reaches the finish helper as null rather than throwing.
        val options = runCatching { gateway.registeredAreas(barangay.value) }.getOrNull()
        areaState.value = residentAreaFinishReload(areaState.value, barangay.value, requestId, options)
    }

    // Only ISO text such as 1990-07-15 parses. Anything else leaves both birth and age null.
    val birth = runCatching { LocalDate.parse(birthDate.value) }.getOrNull()
    // Age counts completed years only, so someone one day short of a birthday still has the lower
    // age.
    val age = birth?.let { Period.between(it, LocalDate.now()).years }
    val identityIssues = residentIdentityStepIssues(firstName.value, lastName.value, birthDate.value, age, sex.value, civilStatus.value, true)
    val linking = householdMode.value == "link_existing"
    // The membership date passes when it is blank or parses as an ISO date. The pin counts only
    // once the server's validation token is present.
    val homeIssues = residentHomeStepIssues(
        householdMode.value, barangay.value.isNotBlank(), householdChoice.value != null, relationshipToHead.value.isNotBlank(),
        residentOptionalAreaValid(areaState.value, barangay.value, registeredLocality.value), housePhotoUri.value != null,
        locationValidationToken.value.isNotBlank(),
        membershipDate.value.isBlank() || runCatching { LocalDate.parse(membershipDate.value) }.isSuccess, true
    )
    // Spaces are removed, so "0917 123 4567" becomes "09171234567".
    val normalizedContact = contactNo.value.trim().replace(" ", "")
    // An unknown age is treated as 18, so no minor rule applies. A contact passes when it is
    // empty, or when it is 09 plus nine digits (11 characters) or +639 plus nine digits (13
    // characters).
    val reviewIssues = residentProfileReviewBlockingIssues(
        residentPhotoUri.value != null, residentPhotoFreshness(residentPhotoCapturedAt.value, Instant.now()).valid, photoConsentBasis.value, (age ?: 18) < 18,
        normalizedContact.isEmpty() || normalizedContact.matches(Regex("""(09|\+639)\d{9}""")), true, true, true
    )
    // The address line joins only the non-blank parts. Blk 3 Lot 4 with street Mabini gives "Blk 3
    // Lot 4, Mabini", while a blank block gives just "Mabini" with no leading comma.
    fun identity() = ResidentEnrollmentIdentity(
        firstName = firstName.value.trim(), middleName = middleName.value.trim(), lastName = lastName.value.trim(),
        suffix = suffix.value.trim(), birthDate = birthDate.value.trim(), sex = sex.value, civilStatus = civilStatus.value,
        barangay = barangay.value, registeredLocality = registeredLocality.value,
        addressLine = listOf(blkLot.value, street.value).filter { it.isNotBlank() }.joinToString(", "),
        street = street.value.trim(), householdMode = householdMode.value,
        householdSelectionToken = householdChoice.value?.selectionToken.orEmpty(), relationshipToHead = relationshipToHead.value,
        blkLot = blkLot.value.trim(), landmark = landmark.value.trim(), membershipEffectiveDate = membershipDate.value.trim(),
        locationLatitude = locationLatitude.value, locationLongitude = locationLongitude.value,
        locationAccuracyMeters = locationAccuracyMeters.value, locationSource = locationSource.value,
        locationZoom = locationZoom.value, locationConfirmed = locationValidationToken.value.isNotBlank(),
        locationValidationToken = locationValidationToken.value
    )

    Text(citizenFormLabel("Resident profile"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Text(citizenUiText("Step ${step.value} of 3", "Hakbang ${step.value} sa 3"), style = MaterialTheme.typography.labelMedium)
    draftNotice.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // The notice depends only on the pending recovery id, which is read when the screen opens.
    if (pendingRecoveryId.value != null) {
        Text(
            citizenUiText(
                "A submission from this phone is waiting for confirmation. Submit again to check it; it will not be sent twice.",
                "May naipadalang profile mula sa teleponong ito na hinihintay pang makumpirma. Pindutin muli ang Submit para suriin ito; hindi ito maipapadala nang dalawang beses."
            ),
            color = MaterialTheme.colorScheme.tertiary
        )
    }
    if (draftComparisonRequired.value) {
        ResidentDraftComparisonCard(
            phoneValues, comparisonDraft.value, showDraftComparison.value, draftActionRunning.value,
            onCompare = {
                draftActionRunning.value = true
                scope.launch {
                    // The card's details open only if the load task reports the server draft as
                    // loaded. A failed load leaves them closed.
                    LoadComparisonDraftTask(currentGateway, comparisonDraft, comparisonLoaded, error, draftActionRunning)(this)
                    showDraftComparison.value = comparisonLoaded.value
                }
            },
            onUseSaved = {
                comparisonDraft.value?.let { saved ->
                    applyValues(saved.values)
                    // Adopting the server draft also adopts its revision, basis and saved values,
                    // so the next save is checked against that draft.
                    expectedDraftRevision.value = saved.revision
                    currentServerBasis.value = phoneDraftStore.serverBasis(saved.savedAt, saved.values)
                    savedServerValues.value = saved.values
                }
                phoneDraftStore.clear(accountId)
                draftComparisonRequired.value = false
                showDraftComparison.value = false
            },
            onKeepPhone = {
                comparisonDraft.value?.let { saved ->
                    expectedDraftRevision.value = saved.revision
                    // The screen keeps the phone's text but takes the server's revision and basis,
                    // so the next save goes against the newer revision instead of failing again.
                    // Without a loaded draft, only the card closes.
                    currentServerBasis.value = phoneDraftStore.serverBasis(saved.savedAt, saved.values)
                }
                draftComparisonRequired.value = false
                showDraftComparison.value = false
            },
            onDiscardSaved = DiscardServerDraftAction(
                scope, draftComparisonRequired, showDraftComparison, draftActionRunning, draftNotice, error, currentGateway,
                expectedDraftRevision, progressStore, progressKey, onDraftChanged, onBack, suppressPhoneCheckpointOnExit,
                phoneDraftStore, accountId, comparisonDraft, comparisonLoaded, currentServerBasis, latestPhoneValues
            )
        )
    }

    // Any step other than 1 or 2 renders the review step.
    when (step.value) {
        1 -> {
            ResidentTextField("First name", firstName)
            ResidentTextField("Middle name", middleName)
            ResidentTextField("Last name", lastName)
            ResidentTextField("Suffix", suffix)
            ResidentDateField("Birthdate (YYYY-MM-DD)", birthDate, birth)
            ResidentChoiceRow("Sex", residentSexOptions, sex.value) { sex.value = it }
            ResidentChoiceRow("Civil status", residentCivilStatusOptions, civilStatus.value) { civilStatus.value = it }
            ResidentTextField("Mobile number", contactNo)
        }
        2 -> {
            // A new barangay clears the locality, household choice and pin token, because all
            // three were chosen or validated for the old barangay.
            ResidentBarangayPicker(dashboard.barangays, barangay.value) {
                barangay.value = it
                registeredLocality.value = ""
                householdChoice.value = null
                locationValidationToken.value = ""
            }
            // Keys are stored and labels are shown. A tapped label maps back to its key, and
            // first{} cannot miss because the labels come from this same map.
            val householdModes = mapOf("create_new" to "Register a new household", "link_existing" to "Join a registered household")
            ResidentChoiceRow("Household", householdModes.values.toList(), householdModes[householdMode.value].orEmpty()) { label ->
                householdMode.value = householdModes.entries.first { it.value == label }.key
            }
            if (linking) {
                ResidentTextField("Head of Family name", householdQuery)
                CitizenOutlinedButton(onClick = {
                    scope.launch {
                        // A successful search replaces the list and clears the error. A failed one
                        // keeps the previous list and shows the message.
                        runCatching { gateway.households(barangay.value, householdQuery.value) }
                            .onSuccess { householdChoices.value = it; error.value = null }
                            .onFailure { error.value = it.message }
                    }
                }) { CitizenButtonLabel(citizenUiText("Search households", "Maghanap ng sambahayan"), Icons.Filled.Search) }
                // Choices are compared by equality to decide which chip is highlighted.
                householdChoices.value.forEach { choice ->
                    FilterChip(selected = householdChoice.value == choice, onClick = { householdChoice.value = choice }, label = { Text(choice.headName) })
                }
                ResidentChoiceRow("Relationship to Head of Family", residentRelationshipOptions, relationshipToHead.value) { relationshipToHead.value = it }
            } else {
                ResidentRegisteredAreaPicker(
                    state = areaState.value,
                    selected = registeredLocality.value,
                    onReload = { barangay.value = barangay.value.trim() + "" },
                    onSelected = { registeredLocality.value = it }
                )
                ResidentTextField("Block / Lot", blkLot)
                ResidentTextField("Street", street)
                ResidentTextField("Landmark", landmark)
                // The house photo records no capture time. Only the resident's live photo is
                // checked for freshness.
                ResidentPhotoCapture("House exterior photo", house = true, housePhotoUri) {}
                // The home pin receives both submission-location actions. A successful GPS capture
                // fills the submission location, and a failed one clears it.
                ResidentHouseholdPin(
                    gateway, barangay, registeredLocality, locationLatitude, locationLongitude, locationAccuracyMeters,
                    locationSource, locationZoom, locationValidationToken, pinIssue,
                    ApplySubmissionLocationAction(
                        submissionLocationPermission, submissionLocationStatus, submissionLocationLatitude,
                        submissionLocationLongitude, submissionLocationAccuracyMeters, submissionLocationSource,
                        submissionLocationCapturedAt, submissionLocationMockReported, submissionLocationLoading,
                        submissionLocationNotice
                    ),
                    ClearSubmissionLocationAction(
                        submissionLocationPermission, submissionLocationStatus, submissionLocationLatitude,
                        submissionLocationLongitude, submissionLocationAccuracyMeters, submissionLocationSource,
                        submissionLocationCapturedAt, submissionLocationMockReported, submissionLocationLoading,
                        submissionLocationNotice
                    )
                )
            }
            ResidentDateField("Date joined the household (optional)", membershipDate, null)
        }
        else -> {
            // The capture time is stamped when the camera returns success, and the review check
            // compares it against the current instant.
            ResidentPhotoCapture("Resident live photo", house = false, residentPhotoUri) {
                residentPhotoCapturedAt.value = Instant.now().toString()
            }
            ResidentChoiceRow("Photo Consent Basis", residentPhotoConsentOptions, photoConsentBasis.value) { photoConsentBasis.value = it }
            ResidentEvidencePicker(residencyEvidenceUri, residencyEvidenceName, residencyEvidenceMimeType)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = privacyConsent.value, onCheckedChange = { privacyConsent.value = it })
                Text(citizenUiText("I agree to the privacy notice", "Sumasang-ayon ako sa privacy notice"))
            }
        }
    }
    // Shows the issues from the last Next or Submit press. They do not refresh as fields change.
    ResidentMissingFields(issues.value)
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    CitizenFormActionRow {
        if (step.value > 1) {
            // Going back clears the issue list so old messages do not follow to the earlier step.
            CitizenOutlinedButton(onClick = { issues.value = emptyList(); step.value -= 1 }) {
                CitizenButtonLabel(citizenUiText("Back", "Bumalik"), Icons.Filled.ArrowBack)
            }
        }
        // Disabled while any draft action runs. An unset revision is sent as 0.
        CitizenOutlinedButton(enabled = !draftActionRunning.value && residentDraftAutosaveReady(householdMode.value), onClick = {
            draftActionRunning.value = true
            scope.launch {
                val expected = expectedDraftRevision.value ?: 0L
                runCatching { gateway.saveDraft(normalizedContact, identity(), expected) }
                    .onSuccess { saved ->
                        if (residentDraftAcknowledgementMatches(expected, saved)) {
                            expectedDraftRevision.value = saved.revision
                            currentServerBasis.value = phoneDraftStore.serverBasis(saved.savedAt, saved.values)
                            savedServerValues.value = saved.values
                            // After a save, the phone copy is rewritten against the new basis and
                            // revision, so reopening the screen will not ask for a comparison.
                            saveResidentPhoneDraft(phoneDraftStore, accountId, phoneValues, currentServerBasis, expectedDraftRevision, draftComparisonRequired)
                            draftNotice.value = "Draft saved."
                            onDraftChanged()
                        }
                    }
                    .onFailure { failure ->
                        // A newer draft on the server is compared, never overwritten.
                        (failure as? ApiFailure)?.residentDraft?.let {
                            comparisonDraft.value = it
                            draftComparisonRequired.value = true
                        }
                        // The failure message is shown in every case, including when a conflict
                        // also opened the comparison card.
                        error.value = failure.message
                    }
                // This runs after success and failure alike, so the save button always re-enables.
                draftActionRunning.value = false
            }
        }) { CitizenButtonLabel(citizenUiText("Save draft", "I-save ang draft"), Icons.Filled.Save) }
        if (step.value < 3) {
            // Only the current step's issues decide whether Next advances. Both issue lists are
            // recomputed on each recomposition.
            CitizenPrimaryButton(onClick = {
                issues.value = if (step.value == 1) identityIssues else homeIssues
                if (issues.value.isEmpty()) step.value += 1
            }) { CitizenButtonLabel(citizenUiText("Next", "Susunod"), Icons.Filled.ArrowForward) }
        } else {
            // Submit needs the privacy box ticked. With no pending recovery, all three issue lists
            // must be empty before the coroutine starts.
            CitizenPrimaryButton(enabled = !submitting.value && privacyConsent.value, onClick = {
                issues.value = if (pendingRecoveryId.value != null) emptyList() else identityIssues + homeIssues + reviewIssues
                if (issues.value.isNotEmpty()) return@CitizenPrimaryButton
                submitting.value = true
                error.value = null
                scope.launch {
                    // The submit helper receives the states themselves, not their values, so it
                    // can reset submitting, set errors and mark the exit suppression.
                    submitResidentProfile(
                        identity(), linking, pendingRecoveryId, precheckToken, residentPhotoCapturedAt, currentGateway,
                        barangay, registeredLocality, locationLatitude, locationLongitude, locationAccuracyMeters,
                        locationSource, locationZoom, locationValidationToken, precheckIdentityKey, clientRegistrationId,
                        onSubmit, normalizedContact, photoConsentBasis, privacyConsent, housePhotoUri, residencyEvidenceUri,
                        residencyEvidenceName, residencyEvidenceMimeType, submissionLocationPermission,
                        submissionLocationStatus, submissionLocationLatitude, submissionLocationLongitude,
                        submissionLocationAccuracyMeters, submissionLocationSource, submissionLocationCapturedAt,
                        submissionLocationMockReported, residentPhotoUri, progressStore, progressKey, phoneDraftStore,
                        accountId, submissionRecovery, submitting, suppressPhoneCheckpointOnExit, error
                    )
                }
            }) { CitizenButtonLabel(citizenUiText("Submit profile", "Isumite ang profile"), Icons.Filled.Send) }
        }
    }
}

@Composable
private fun ResidentDateField(label: String, state: MutableState<String>, initial: LocalDate?) {
    val context = LocalContext.current
    // While open is true, the effect below shows the dialog once. Leaving composition disposes it.
    val open = remember { mutableStateOf(false) }
    ResidentTextField(label, state)
    CitizenActionPill(citizenUiText("Choose date", "Pumili ng petsa"), { open.value = true }, icon = Icons.Filled.CalendarMonth)
    if (open.value) {
        DisposableEffect(Unit) {
            // With no parsed date, the dialog opens 18 years before today.
            val start = initial ?: LocalDate.now().minusYears(18)
            val picker = DatePickerDialog(context, { _, year, month, day ->
                state.value = LocalDate.of(year, month + 1, day).toString()
                open.value = false
            }, start.year, start.monthValue - 1, start.dayOfMonth)
            picker.setOnCancelListener { open.value = false }
            picker.show()
            // The effect's result is built from this dialog and acts as the dispose handler.
            BirthdatePickerDisposable(picker)
        }
    }
}

@Composable
private fun ResidentBarangayPicker(barangays: List<String>, selected: String, onSelected: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Column {
        CitizenOutlinedButton(onClick = { expanded.value = true }) {
            // A blank selection shows the prompt instead of a name.
            CitizenButtonText(selected.ifBlank { citizenUiText("Choose barangay", "Pumili ng barangay") })
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            barangays.forEach { name ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onSelected(name); expanded.value = false })
            }
        }
    }
}

/**
 * The camera button and a preview of the taken photo. Each capture writes a new owned file; the
 * one it replaces is deleted.
 */
@Composable
internal fun ResidentPhotoCapture(label: String, house: Boolean, photoUri: MutableState<Uri?>, onCaptured: () -> Unit) {
    val context = LocalContext.current
    // Holds the newly created file while the camera is out, so the result callback knows which
    // file it concerns.
    val pending = remember { mutableStateOf<Uri?>(null) }
    val preview = remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    val camera = rememberCameraCaptureLauncher { success ->
        val taken = pending.value
        pending.value = null
        if (success && taken != null) {
            // Only after success is the previous photo deleted and the new one adopted. A failed
            // or cancelled capture deletes the unused new file and keeps the old photo.
            deleteResidentEnrollmentCameraPhoto(context, photoUri.value)
            photoUri.value = taken
            onCaptured()
        } else {
            deleteResidentEnrollmentCameraPhoto(context, taken)
        }
    }
    // The preview is decoded again on the IO dispatcher whenever the URI changes, and a null URI
    // clears it.
    LaunchedEffect(photoUri.value) {
        preview.value = photoUri.value?.let {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                if (house) housePhotoPreview(context, it) else residentPhotoPreview(context, it)
            }
        }
    }
    Text(citizenFormLabel(label), style = MaterialTheme.typography.labelLarge)
    preview.value?.let {
        androidx.compose.foundation.Image(it.asImageBitmap(), citizenFormLabel(label), Modifier.fillMaxWidth())
    }
    if (photoUri.value != null) Text(citizenUiText("Photo taken", "May larawan na"), style = MaterialTheme.typography.bodySmall)
    // Disabled while the camera launcher is busy, so a second capture cannot start over the
    // pending file.
    CitizenOutlinedButton(enabled = !camera.isBusy(), onClick = {
        val uri = createResidentEnrollmentCameraPhoto(context, house)
        pending.value = uri
        camera.launch(uri)
    }) {
        CitizenButtonLabel(
            if (photoUri.value == null) citizenUiText("Take photo", "Kumuha ng larawan") else citizenUiText("Retake photo", "Kumuha muli"),
            Icons.Filled.CameraAlt
        )
    }
}

@Composable
private fun ResidentEvidencePicker(uri: MutableState<Uri?>, name: MutableState<String>, mimeType: MutableState<String?>) {
    val context = LocalContext.current
    // A cancelled picker returns null, which leaves any earlier choice in place.
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { chosen ->
        if (chosen != null) {
            uri.value = chosen
            // The display name is the URI's last path segment, or empty when there is none.
            name.value = chosen.lastPathSegment.orEmpty()
            // The type comes from the content resolver and may be null.
            mimeType.value = context.contentResolver.getType(chosen)
        }
    }
    if (uri.value != null) Text(name.value, style = MaterialTheme.typography.bodySmall)
    CitizenFormActionRow {
        // Only JPEG, PNG, WebP and PDF documents are offered.
        CitizenOutlinedButton(onClick = { chooser.launch(arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf")) }) {
            CitizenButtonLabel(citizenUiText("Supporting document (optional)", "Karagdagang dokumento (opsyonal)"), Icons.Filled.AttachFile)
        }
        if (uri.value != null) {
            // Removing clears all three states together, so no name or type is left without a
            // document.
            CitizenOutlinedButton(onClick = { uri.value = null; name.value = ""; mimeType.value = null }) {
                CitizenButtonLabel(citizenUiText("Remove", "Alisin"), Icons.Filled.Delete)
            }
        }
    }
}

/**
 * The home's pin: this phone's current location (refused when stale or inaccurate) or coordinates
 * placed by hand, then the server's boundary check, whose token the submission carries.
 */
@Composable
private fun ResidentHouseholdPin(
    gateway: ResidentEnrollmentGateway,
    barangay: MutableState<String>,
    registeredLocality: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    accuracyMeters: MutableState<String>,
    source: MutableState<String>,
    zoom: MutableState<String>,
    validationToken: MutableState<String>,
    issue: MutableState<String?>,
    onSubmissionLocation: (ResidentSubmissionLocation) -> Unit,
    onClearSubmissionLocation: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a capture or boundary check is running, and it disables both buttons.
    val checking = remember { mutableStateOf(false) }
    fun capture() = scope.launch {
        checking.value = true
        val pin = context.captureFreshHouseholdPin()
        val fix = pin.location
        // With no fix, the reason is shown and the submission location is cleared, so a failed
        // capture leaves no earlier device location.
        if (fix == null) {
            issue.value = pin.issue
            onClearSubmissionLocation()
        } else {
            issue.value = null
            // The fix's coordinates and accuracy are kept as text, the same form the manual fields
            // use.
            latitude.value = fix.latitude.toString()
            longitude.value = fix.longitude.toString()
            accuracyMeters.value = fix.accuracy.toString()
            source.value = "device_gps"
            // New coordinates invalidate any earlier confirmation, so the pin must be confirmed
            // again.
            validationToken.value = ""
            // The same fix is also recorded as the submission's device location, with its
            // provider, the capture instant and the mock-provider flag.
            onSubmissionLocation(
                ResidentSubmissionLocation(
                    "granted", "captured", fix.latitude.toString(), fix.longitude.toString(), fix.accuracy.toString(),
                    fix.provider.orEmpty(), Instant.now().toString(), fix.isFromMockProvider
                )
            )
        }
        checking.value = false
    }
    // Capture runs when the permission prompt returns, whatever it reports.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { capture() }
    Text(citizenFormLabel("Home location pin"), style = MaterialTheme.typography.labelLarge)
    // A hand edit marks the pin as manual_map and clears the token, so edited coordinates must be
    // confirmed again.
    OutlinedTextField(latitude.value, { latitude.value = it; source.value = "manual_map"; validationToken.value = "" },
        label = { Text(citizenFormLabel("Latitude")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(longitude.value, { longitude.value = it; source.value = "manual_map"; validationToken.value = "" },
        label = { Text(citizenFormLabel("Longitude")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    issue.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (validationToken.value.isNotBlank()) Text(citizenUiText("Pin confirmed", "Nakumpirma ang pin"), color = MaterialTheme.colorScheme.primary)
    CitizenFormActionRow {
        CitizenOutlinedButton(enabled = !checking.value, onClick = {
            permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }) { CitizenButtonLabel(citizenUiText("Use my location", "Gamitin ang lokasyon ko"), Icons.Filled.MyLocation) }
        // Enabled only when both coordinates are filled in. The server receives locality,
        // accuracy, source and zoom with them.
        CitizenOutlinedButton(enabled = !checking.value && latitude.value.isNotBlank() && longitude.value.isNotBlank(), onClick = {
            checking.value = true
            scope.launch {
                runCatching {
                    gateway.validateLocation(barangay.value, registeredLocality.value, latitude.value, longitude.value, accuracyMeters.value, source.value, zoom.value)
                }.onSuccess { validationToken.value = it; issue.value = null }
                    .onFailure { validationToken.value = ""; issue.value = it.message }
                checking.value = false
            }
        }) { CitizenButtonLabel(citizenUiText("Confirm pin", "Kumpirmahin ang pin"), Icons.Filled.MyLocation) }
    }
}
