/*
 * Builds the two-step complaint form. Step one gathers the location and step two gathers the
 * details, the photos and the consent. Nothing shows until the dashboard is loaded and the
 * resident gate passes. The photos live in transient state that a coroutine effect mirrors into an
 * encrypted draft store while the citizen keeps the draft, and the store is cleared otherwise.
 * Sending fingerprints the complaint without its ids. An unconfirmed outcome keeps that
 * fingerprint and the client submission id, so an unchanged resend reuses the same id and a
 * changed one is refused until the earlier outcome is known.
 */
package com.telberel.mydasma

import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The complaint form: where (barangay, a listed subdivision or an unlisted area, address), then
 * what (category, priority, contact, description, time, safety flags, photos), sent once the
 * resident gate allows it. Photos survive leaving the screen only in the encrypted draft the
 * citizen chose to keep.
 */
@Composable
internal fun ComplaintScreen(
    dashboard: Dashboard?,
    onSubmit: (NewComplaint, (CitizenCreateOutcome) -> Unit) -> Unit,
    onOpen: (String) -> Unit
) {
    // A null dashboard shows only a loading line, and no form state is created yet.
    if (dashboard == null) {
        Text(citizenUiText("Loading your profile…", "Nilo-load ang iyong profile…"))
        return
    }
    // Without the resident gate passing, the screen offers only the resident setup route.
    if (!dashboard.canStartResidentRequests()) {
        ResidentRequestGateCard(residentRequestGatePresentation(dashboard)) { onOpen("resident_setup") }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = dashboard.account
    // The draft key is per account, for example "complaint:42". It uses 0 when there is no
    // account.
    val draftKey = "complaint:${account?.id ?: 0L}"
    val noticeVersion = dashboard.complaintPrivacyNoticeVersion
    val draftStore = remember(context) { EvidenceDraftStore(context) }
    // Starts checked only when the store already holds photos for this key and notice version, so
    // a restored draft stays kept unless the citizen unticks it.
    val keepDraft = rememberSaveable(draftKey) { mutableStateOf(draftStore.read(draftKey, noticeVersion).isNotEmpty()) }
    // Read once per key, and passed to each save. It is re-read only after a clear.
    val draftGeneration = remember(draftKey) { mutableStateOf(draftStore.generation(draftKey)) }
    // The initial photos come from the stored draft only while the draft is kept. Otherwise the
    // list starts empty.
    val evidence = rememberTransientCitizenEvidence(context, draftKey, noticeVersion) {
        if (keepDraft.value) draftStore.read(draftKey, noticeVersion) else emptyList()
    }
    // Counted once per key when the screen is first composed. Later additions and removals do not
    // change it.
    val restoredCount = remember(draftKey) { if (keepDraft.value) evidence.value.size else 0 }

    // Holds 1 or 2. Only the Continue, Back and another-complaint actions change it.
    val step = rememberSaveable { mutableStateOf(1) }
    // Prefilled with the account's barangay only if the dashboard lists it. Otherwise it starts
    // blank, and step one cannot continue.
    val barangay = rememberSaveable { mutableStateOf(account?.barangay?.takeIf { it in dashboard.barangays }.orEmpty()) }
    val areaQuery = rememberSaveable { mutableStateOf("") }
    val areaSelection = rememberSaveable { mutableStateOf("") }
    // Rebuilt on every composition from the two saved strings, so the query and the chosen option
    // are the only saved parts.
    val area = CitizenLocationSearchState(areaQuery.value, areaSelection.value)
    val unlisted = rememberSaveable { mutableStateOf(false) }
    val reportedArea = rememberSaveable { mutableStateOf("") }
    val address = rememberSaveable { mutableStateOf("") }
    val landmark = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("") }
    // Defaults to "Normal" only when the dashboard offers that exact value. Otherwise it is blank,
    // and the issue list asks for a priority.
    val priority = rememberSaveable { mutableStateOf(dashboard.complaintPriorities.firstOrNull { it == "Normal" }.orEmpty()) }
    val contactNo = rememberSaveable { mutableStateOf(account?.contactNo.orEmpty()) }
    val preferredContact = rememberSaveable { mutableStateOf(CitizenPreferredContactOptions.first()) }
    val description = rememberSaveable { mutableStateOf("") }
    val incidentDate = rememberSaveable { mutableStateOf("") }
    val incidentTime = rememberSaveable { mutableStateOf("") }
    // Not saveable: after recreation the dialog is not reopened.
    val showTimePicker = remember { mutableStateOf(false) }
    val immediateDanger = rememberSaveable { mutableStateOf(false) }
    val called911 = rememberSaveable { mutableStateOf(false) }
    val incidentActive = rememberSaveable { mutableStateOf(false) }
    val peopleAtRisk = rememberSaveable { mutableStateOf(false) }
    val safetyAcknowledged = rememberSaveable { mutableStateOf(false) }
    val triageNote = rememberSaveable { mutableStateOf("") }
    val safeToContact = rememberSaveable { mutableStateOf(true) }
    val privacyConsent = rememberSaveable { mutableStateOf(false) }
    // Messages and send flags are plain remembered state, so they reset on recreation. The
    // saveable retry data below does not.
    val photoError = remember { mutableStateOf<String?>(null) }
    val formIssue = remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // Kept across an unconfirmed attempt, so resending the same complaint is a replay, not a copy.
    val clientSubmissionId = rememberSaveable { mutableStateOf("") }
    // Null while no attempt is outstanding. After an UNCONFIRMED outcome it holds that attempt's
    // fingerprint, and sends are compared against it.
    val unconfirmedFingerprint = rememberSaveable { mutableStateOf<String?>(null) }
    // Told whenever a send is in flight.
    CitizenSubmissionBoundary(submitting.value)

    // The draft follows the photos while the citizen keeps it, and goes as soon as they don't.
    LaunchedEffect(evidence.value, keepDraft.value) {
        // The draft store is reached on the IO dispatcher.
        withContext(Dispatchers.IO) {
            if (keepDraft.value && evidence.value.isNotEmpty()) {
                // Runs again on every change to the photo list or the keep choice, so the stored
                // draft tracks the list.
                saveComplaintDraft(draftStore, draftKey, noticeVersion, draftGeneration.value, evidence)
            } else {
                // Clearing happens both when the citizen stops keeping the draft and when the last
                // photo is removed.
                clearComplaintDraft(draftStore, draftKey)
                // Re-reading the generation after the clear means the next save passes the store's
                // current value.
                draftGeneration.value = draftStore.generation(draftKey)
            }
        }
    }
    // An empty result, such as a cancelled picker, adds nothing and leaves the photo error as it
    // is.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { addComplaintPhotos(uris, evidence, context, photoError) }
    }
    // Holds the file between launching the camera and its result.
    val cameraFile = remember { mutableStateOf<File?>(null) }
    val camera = rememberCameraCaptureLauncher { success ->
        val file = cameraFile.value
        // Cleared before use, so a later result never picks up this file.
        cameraFile.value = null
        // After a successful capture the photo is added first. The temporary file is deleted only
        // after addComplaintPhotos returns in the same coroutine.
        if (success && file != null) scope.launch {
            addComplaintPhotos(listOf(Uri.fromFile(file)), evidence, context, photoError)
            file.delete()
        } else file?.delete()
    }
    if (showTimePicker.value) {
        // The effect starts when the flag turns true and is disposed when it turns false or the
        // screen leaves composition. The returned object receives the dialog for that disposal.
        DisposableEffect(Unit) {
            val picker = TimePickerDialog(context, { _, hour, minute ->
                incidentDate.value = LocalDate.now().toString()
                // Two-digit format: hour 9 and minute 5 give "09:05". The dialog opens at 12:00 in
                // 12-hour mode.
                incidentTime.value = "%02d:%02d".format(hour, minute)
                showTimePicker.value = false
            }, 12, 0, false)
            // Dismissal also clears the flag, so backing out disposes the effect too.
            picker.setOnDismissListener { showTimePicker.value = false }
            picker.show()
            ComplaintTimePickerDisposable(picker)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(citizenUiText("File a complaint", "Mag-file ng reklamo"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (sent.value) {
            // The "another complaint" action only hides the card and returns to step one. The
            // location and contact fields keep their values.
            ComplaintSentCard(dashboard) {
                sent.value = false
                step.value = 1
            }
            // The form is skipped while the sent card shows.
            return@Column
        }
        // Options for the chosen barangay. The list is empty when the dashboard has none for it.
        val subdivisions = dashboard.subdivisionsByBarangay[barangay.value].orEmpty()
        // The unlisted-area choice is offered only when the dashboard's location contract version
        // reaches the policy's review version.
        val reviewSupported = dashboard.complaintLocationContractVersion >= ComplaintLocationPolicy.REVIEW_CONTRACT_VERSION
        if (step.value == 1) {
            Text(citizenUiText("Step 1 of 2: Where is the concern?", "Hakbang 1 ng 2: Saan ang problema?"))
            // Changing the barangay clears the area query and selection, because those options
            // belonged to the previous barangay.
            CitizenChoiceChips("Barangay *", dashboard.barangays, barangay.value) {
                barangay.value = it
                areaQuery.value = ""
                areaSelection.value = ""
            }
            // The listed-area search is hidden while the unlisted option is ticked.
            if (!unlisted.value) {
                CitizenFormTextField(areaQuery.value, "Subdivision / Purok / Area (optional)") {
                    // The search state decides from the typed text what the query and selection
                    // become, and both are saved together.
                    val edited = area.edit(it)
                    areaQuery.value = edited.query
                    areaSelection.value = edited.selectedValue
                }
                // A suggestion is shown when the query is not blank, contains the trimmed query
                // ignoring case, and is not already the selected value. For example, " pur"
                // matches "Purok 3".
                subdivisions.filter { areaQuery.value.isNotBlank() && it.contains(areaQuery.value.trim(), ignoreCase = true) && it != areaSelection.value }
                    .forEach { option ->
                        CitizenActionPill(label = option, onClick = {
                            val chosen = CitizenLocationSearchState.fromSelection(option)
                            areaQuery.value = chosen.query
                            areaSelection.value = chosen.selectedValue
                        })
                    }
            }
            if (reviewSupported) {
                CitizenFormCheck(unlisted, citizenUiText("My area is not listed", "Wala sa listahan ang aming lugar"))
                if (unlisted.value) CitizenFormTextField(reportedArea.value, "Area name *") { reportedArea.value = it }
            }
            CitizenFormTextField(address.value, "Address / street *") { address.value = it }
            // The landmark becomes required for an unlisted area.
            CitizenFormTextField(landmark.value, if (unlisted.value) "Landmark *" else "Landmark (optional)") { landmark.value = it }
            // A barangay is always required. The policy judges the area, address and landmark
            // against the contract version and the unlisted choice.
            val canContinue = barangay.value.isNotBlank() && ComplaintLocationPolicy.canContinue(
                reviewSupported, unlisted.value, areaSelection.value, subdivisions, reportedArea.value, address.value, landmark.value
            )
            CitizenPrimaryButton(onClick = { step.value = 2 }, enabled = canContinue, modifier = Modifier.fillMaxWidth()) {
                CitizenButtonLabel(text = citizenUiText("Continue", "Magpatuloy"), icon = Icons.Filled.ArrowForward)
            }
            // Step two is not composed while step one is shown.
            return@Column
        }

        Text(citizenUiText("Step 2 of 2: What happened?", "Hakbang 2 ng 2: Ano ang nangyari?"))
        CitizenChoiceChips("Category *", dashboard.complaintCategories, category.value) { category.value = it }
        CitizenChoiceChips("Priority *", dashboard.complaintPriorities, priority.value) { priority.value = it }
        CitizenFormTextField(contactNo.value, "Contact number") { contactNo.value = it }
        CitizenChoiceChips("Preferred contact", CitizenPreferredContactOptions, preferredContact.value) { preferredContact.value = it }
        CitizenFormTextField(description.value, "Description *", singleLine = false) { description.value = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (incidentTime.value.isBlank()) citizenUiText("Time: not specified", "Oras: hindi tinukoy")
                else "${incidentDate.value} ${incidentTime.value}",
                Modifier.weight(1f)
            )
            CitizenActionPill(label = citizenUiText("Set time", "Itakda ang oras"), onClick = { showTimePicker.value = true }, icon = Icons.Filled.Schedule)
        }
        CitizenFormCheck(immediateDanger, citizenUiText("Someone is in immediate danger", "May nasa agarang panganib"))
        CitizenFormCheck(incidentActive, citizenUiText("It is still happening", "Nangyayari pa ngayon"))
        CitizenFormCheck(peopleAtRisk, citizenUiText("People are at risk", "May mga taong nanganganib"))
        CitizenFormCheck(called911, citizenUiText("I already called 911", "Tumawag na ako sa 911"))
        // Only these three flags count as an emergency. Having called 911 alone does not.
        val emergency = immediateDanger.value || incidentActive.value || peopleAtRisk.value
        // The emergency notice, its acknowledgement and the triage note appear only in an
        // emergency. A send then needs the acknowledgement, and the note is sent only in that
        // case.
        if (emergency) {
            Text(
                citizenUiText("A complaint is not an emergency call. If anyone is in danger, call 911 now.", "Hindi emergency call ang reklamo. Kung may nasa panganib, tumawag agad sa 911."),
                color = MaterialTheme.colorScheme.error
            )
            CitizenFormCheck(safetyAcknowledged, citizenUiText("I understand", "Naiintindihan ko"))
            CitizenFormTextField(triageNote.value, "What responders should know (optional)") { triageNote.value = it }
        }
        CitizenFormCheck(safeToContact, citizenUiText("It is safe to contact me about this", "Ligtas akong kontakin tungkol dito"))

        Text(citizenUiText("Photos (${evidence.value.size} of 8)", "Mga larawan (${evidence.value.size} sa 8)"), style = MaterialTheme.typography.labelLarge)
        // The note about kept photos shows only if this screen started with restored photos and
        // some remain.
        if (restoredCount > 0 && evidence.value.isNotEmpty()) {
            Text(citizenUiText("Photos kept from your saved draft", "Mga larawang itinabi mula sa iyong draft"))
        }
        evidence.value.forEachIndexed { index, photo ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(photo.originalName, Modifier.weight(1f))
                // Removing by index drops exactly the tapped photo, even when two photos share a
                // name.
                CitizenActionPill(label = citizenUiText("Remove", "Alisin"), icon = Icons.Filled.Close, onClick = {
                    evidence.value = evidence.value.filterIndexed { i, _ -> i != index }
                })
            }
        }
        CitizenFormActionRow {
            // Adding is possible only while the count is below the policy limit. The picker
            // accepts any image type.
            CitizenOutlinedButton(onClick = { pickPhotos.launch("image/*") }, enabled = evidence.value.size < EvidenceDraftPolicy.MAX_FILES) {
                CitizenButtonLabel(text = citizenUiText("Add photos", "Magdagdag ng larawan"), icon = Icons.Filled.PhotoLibrary)
            }
            // The capture file is created and remembered before launch, and the camera writes to
            // it through the app's FileProvider authority. A new capture cannot start while the
            // camera is busy.
            CitizenOutlinedButton(onClick = {
                val file = citizenFormCameraFile(context, "complaint")
                cameraFile.value = file
                camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
            }, enabled = evidence.value.size < EvidenceDraftPolicy.MAX_FILES && !camera.isBusy()) {
                CitizenButtonLabel(text = citizenUiText("Take photo", "Kumuha ng larawan"), icon = Icons.Filled.PhotoCamera)
            }
        }
        photoError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The keep-draft choice is locked while a send is in flight.
        EvidenceDraftChoice(checked = keepDraft.value, enabled = !submitting.value, onChange = { keepDraft.value = it })
        CitizenFormCheck(privacyConsent, citizenUiText("I agree to the privacy notice for complaints", "Sumasang-ayon ako sa privacy notice para sa reklamo"))

        formIssue.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        failure.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Each failure message comes with a help action that carries the dashboard's hotlines.
            CitizenHelpAction(hotlines = dashboard.hotlines, message = it)
        }
        // Issues are listed in form order. Sending shows only the first one, and sends nothing
        // while any remain.
        val issues = listOfNotNull(
            citizenUiText("Choose a category.", "Pumili ng kategorya.").takeIf { category.value.isBlank() },
            citizenUiText("Choose a priority.", "Pumili ng priority.").takeIf { priority.value.isBlank() },
            citizenUiText("Describe the concern.", "Ilarawan ang problema.").takeIf { description.value.isBlank() },
            citizenUiText("Confirm that you understand the emergency notice.", "Kumpirmahin ang paalala sa emergency.").takeIf { emergency && !safetyAcknowledged.value },
            citizenUiText("Agree to the privacy notice to send.", "Sumang-ayon sa privacy notice para maipadala.").takeIf { !privacyConsent.value }
        )
        // Shown when the complaint differs from an attempt whose outcome is still unknown.
        val changedAfterUnconfirmed = citizenUiText(
            "Your last complaint may already have been received. Check My Requests before sending a changed one.",
            "Maaaring natanggap na ang huling reklamo. Tingnan muna ang Mga Request Ko bago magpadala ng binagong reklamo."
        )
        val maybeReceived = citizenUiText(
            "We could not confirm that your complaint arrived. Send again to retry the same complaint, or check My Requests.",
            "Hindi makumpirma kung natanggap ang reklamo. Ipadala muli ang parehong reklamo, o tingnan ang Mga Request Ko."
        )
        val refused = citizenUiText("Your complaint was not accepted. Review it and try again.", "Hindi tinanggap ang reklamo. Suriin at subukang muli.")
        CitizenFormActionRow {
            CitizenOutlinedButton(onClick = { step.value = 1 }, enabled = !submitting.value) {
                CitizenButtonLabel(text = citizenUiText("Back", "Bumalik"), icon = Icons.Filled.ArrowBack)
            }
            // The fingerprint is taken with both ids blanked, so it covers only the content. With
            // no unconfirmed attempt, a fresh UUID is drawn. After one, the same id is reused only
            // if the content is unchanged. The payload hash sent is that same fingerprint.
            CitizenPrimaryButton(onClick = {
                formIssue.value = issues.firstOrNull()
                if (issues.isNotEmpty()) return@CitizenPrimaryButton
                val complaint = NewComplaint(
                    barangay = barangay.value,
                    subdivision = if (unlisted.value) "" else areaSelection.value,
                    addressLine = address.value.trim(),
                    landmark = landmark.value.trim(),
                    category = category.value,
                    priority = priority.value,
                    contactNo = citizenRequestContact(contactNo.value),
                    preferredContact = preferredContact.value,
                    description = description.value.trim(),
                    photos = evidence.value,
                    privacyConsent = privacyConsent.value,
                    privacyNoticeVersion = noticeVersion,
                    email = account?.email.orEmpty(),
                    incidentTimeStatus = if (incidentTime.value.isBlank()) "unknown" else "known",
                    incidentDate = incidentDate.value,
                    incidentTime = incidentTime.value,
                    emergencyTriageNote = if (emergency) triageNote.value.trim() else "",
                    emergencySafetyAcknowledged = emergency && safetyAcknowledged.value,
                    immediateDanger = immediateDanger.value,
                    called911 = called911.value,
                    incidentActive = incidentActive.value,
                    peopleAtRisk = peopleAtRisk.value,
                    safeToContact = safeToContact.value,
                    incidentLocationMode = if (unlisted.value) "unlisted" else "listed",
                    reportedArea = if (unlisted.value) reportedArea.value.trim() else ""
                )
                val fingerprint = citizenSubmissionFingerprint(complaint.copy(clientSubmissionId = "", payloadSha256 = ""))
                val unconfirmed = unconfirmedFingerprint.value
                if (!canRetryCitizenAttempt(unconfirmed != null, unconfirmed.orEmpty(), fingerprint)) {
                    // The send is refused here, so a changed complaint cannot go out while an
                    // earlier one may already have arrived.
                    failure.value = changedAfterUnconfirmed
                    return@CitizenPrimaryButton
                }
                if (unconfirmed == null) clientSubmissionId.value = UUID.randomUUID().toString()
                failure.value = null
                submitting.value = true
                onSubmit(complaint.copy(clientSubmissionId = clientSubmissionId.value, payloadSha256 = fingerprint)) { outcome ->
                    submitting.value = false
                    // The callback clears the sending flag before acting on the outcome.
                    when (outcome) {
                        // A confirmed complaint stops keeping the draft and empties the photos, so
                        // the draft effect clears the store. The description, category and consent
                        // also reset, while the location and contact fields stay.
                        CitizenCreateOutcome.CONFIRMED -> {
                            unconfirmedFingerprint.value = null
                            keepDraft.value = false
                            evidence.value = emptyList()
                            description.value = ""
                            category.value = ""
                            privacyConsent.value = false
                            sent.value = true
                        }
                        // A rejection drops the unconfirmed fingerprint, so the next send draws a
                        // new id.
                        CitizenCreateOutcome.REJECTED -> {
                            unconfirmedFingerprint.value = null
                            failure.value = refused
                        }
                        // The fingerprint is kept and the id stays unchanged, so sending the same
                        // complaint again replays this attempt.
                        CitizenCreateOutcome.UNCONFIRMED -> {
                            unconfirmedFingerprint.value = fingerprint
                            failure.value = maybeReceived
                        }
                    }
                }
            }, enabled = !submitting.value) {
                CitizenButtonLabel(
                    text = if (submitting.value) citizenUiText("Sending…", "Ipinapadala…") else citizenUiText("Send complaint", "Ipadala ang reklamo"),
                    icon = Icons.Filled.Send
                )
            }
        }
    }
}

/** After a confirmed complaint: the newest complaint as the refreshed dashboard lists it. */
@Composable
private fun ComplaintSentCard(dashboard: Dashboard, onAnother: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(citizenUiText("Complaint sent", "Naipadala ang reklamo"), style = MaterialTheme.typography.titleMedium)
            // Shows the first complaint-kind request the dashboard lists, or nothing if it lists
            // none.
            dashboard.requests.firstOrNull { it.kind == "complaint" }?.let {
                Text("${it.reference} · ${it.title} · ${it.status}")
            }
            CitizenOutlinedButton(onClick = onAnother) {
                CitizenButtonLabel(text = citizenUiText("File another complaint", "Mag-file ng isa pang reklamo"), icon = Icons.Filled.ArrowForward)
            }
        }
    }
}

/** A form's text field: one line, or three and more where [singleLine] is false. */
@Composable
internal fun CitizenFormTextField(value: String, label: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    // A multi-line field starts three lines tall and can grow. A single-line field shows one line.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(citizenFormLabel(label)) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The checkbox writes straight into the given state. The label is not clickable, so only the box
 * toggles it.
 */
@Composable
internal fun CitizenFormCheck(state: MutableState<Boolean>, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = state.value, onCheckedChange = { state.value = it })
        Text(label, Modifier.weight(1f))
    }
}

/** Where the camera writes: app-private, under the path the FileProvider shares. */
internal fun citizenFormCameraFile(context: Context, prefix: String): File =
    File(context.filesDir, "document-camera").apply { mkdirs() }.let { File(it, "$prefix-${UUID.randomUUID()}.jpg") }

/** The same submission, without its ids, always gives the same fingerprint; any change gives another. */
internal fun citizenSubmissionFingerprint(withoutIds: Any): String =
    MessageDigest.getInstance("SHA-256")
        .digest(withoutIds.toString().toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

// The complaint screen's photo state as addComplaintPhotos and saveComplaintDraft reach it.
internal fun complaintScreenEvidence(evidence: MutableState<List<ComplaintEvidence>>): List<ComplaintEvidence> = evidence.value

/**
 * Writing a new list recomposes the screen and reruns the draft effect, which is keyed on the
 * photo list.
 */
internal fun setComplaintScreenEvidence(evidence: MutableState<List<ComplaintEvidence>>, value: List<ComplaintEvidence>) {
    evidence.value = value
}

/**
 * Passing null removes the error line from the form.
 */
internal fun setComplaintScreenPhotoError(photoError: MutableState<String?>, message: String?) {
    photoError.value = message
}
