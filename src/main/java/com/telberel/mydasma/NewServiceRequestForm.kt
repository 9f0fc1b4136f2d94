/*
 * Builds and sends a request for one catalog service, keeping every answer in Compose state (most
 * of it saveable) and turning it into a NewServiceRequest only when Send finds no validation
 * issue. Picked or photographed files take a fixed path: the scope at launch goes into
 * pendingLaunch, then into pendingEvidence if the scope check passes, then through
 * ServiceEvidencePreparationEffect into serviceEvidence. A LaunchedEffect saves serviceEvidence as
 * a draft or clears the draft. Services that need a hold load availability per barangay and
 * require an active hold before sending. The submit callback's outcome decides between the sent
 * card, a refusal, or a kept fingerprint that lets the same payload be retried.
 */
package com.telberel.mydasma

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
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A new request for one catalog service: where, the service's own fields, contact and payment,
 * each requirement's files (picked or taken with the camera), an appointment time held first when
 * the service needs one, then consent and sending.
 */
@Composable
internal fun NewServiceRequestForm(
    dashboard: Dashboard,
    service: ServiceCatalogItemV2,
    onSubmit: (NewServiceRequest, (CitizenCreateOutcome) -> Unit) -> Unit,
    appointments: ServiceRequestAppointmentGateway,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog = dashboard.serviceRequestCatalog
    val version = catalog.catalogVersion
    val account = dashboard.account
    // An absent account gives id 0; for example, account 42 and service code "X" give owner
    // "service:42:X" as the draftKey, which ties drafts and pending files to that pair.
    val owner = "service:${account?.id ?: 0L}"
    val draftKey = "$owner:${service.serviceCode}"
    val draftStore = remember(context) { EvidenceDraftStore(context) }
    // Starts on only when the store already holds a draft for this key and catalog version; keyed
    // on draftKey, so another service or account computes it afresh.
    val keepDraft = rememberSaveable(draftKey) { mutableStateOf(draftStore.read(draftKey, version).isNotEmpty()) }
    // Re-read after every clear and handed to every save.
    val draftGeneration = remember(draftKey) { mutableStateOf(draftStore.generation(draftKey)) }
    val serviceEvidence = rememberTransientCitizenEvidence(context, draftKey, version) {
        // The draft is loaded only while keepDraft is on; otherwise the form starts with no files.
        if (keepDraft.value) draftStore.read(draftKey, version) else emptyList()
    }
    // The account's barangay is prefilled only if the dashboard still lists it; otherwise it stays
    // blank and validation asks for one.
    val barangay = rememberSaveable { mutableStateOf(account?.barangay?.takeIf { it in dashboard.barangays }.orEmpty()) }
    val subdivision = rememberSaveable { mutableStateOf("") }
    val address = rememberSaveable { mutableStateOf("") }
    val purpose = rememberSaveable { mutableStateOf("") }
    val contactNo = rememberSaveable { mutableStateOf(account?.contactNo.orEmpty()) }
    val preferredContact = rememberSaveable { mutableStateOf(CitizenPreferredContactOptions.first()) }
    // Blank when the service lists no payment preferences; that whole section is then hidden.
    val payment = rememberSaveable { mutableStateOf(service.paymentPreferences.firstOrNull().orEmpty()) }
    val waiverReason = rememberSaveable { mutableStateOf("") }
    // Each service field starts as an empty string, keyed per service code and catalog version.
    val details = rememberCitizenTextMap("service-details:${service.serviceCode}", version) { service.fields.associate { it.key to "" } }
    val acknowledged = rememberSaveable { mutableStateOf(false) }
    val privacyConsent = rememberSaveable { mutableStateOf(false) }
    // Scope captured when the picker or camera opens; plain remember, so a result that arrives
    // after recreation finds null and is ignored.
    val pendingLaunch = remember { mutableStateOf<PendingServiceEvidence?>(null) }
    // Scoped URIs that are waiting for preparation; cleared by onConsumed.
    val pendingEvidence = remember { mutableStateOf<PendingServiceEvidence?>(null) }
    val preparing = remember { mutableStateOf(false) }
    val evidenceIssue = remember { mutableStateOf<String?>(null) }
    val cameraFile = remember { mutableStateOf<File?>(null) }
    val availability = remember { mutableStateOf<DocumentAppointmentAvailability?>(null) }
    // Holds a session key; a hold adopted from the server is written as "serviceDate|sessionCode".
    val appointmentChoice = rememberSaveable { mutableStateOf("") }
    val hold = remember { mutableStateOf<ServiceAppointmentHoldV2?>(null) }
    val appointmentIssue = remember { mutableStateOf<String?>(null) }
    val appointmentBusy = rememberScreenOperationBusy(service.serviceCode)
    val formIssue = remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // Saveable together with unconfirmedFingerprint, so a retry after recreation still reuses the
    // same submission id.
    val clientSubmissionId = rememberSaveable { mutableStateOf("") }
    val unconfirmedFingerprint = rememberSaveable { mutableStateOf<String?>(null) }
    CitizenSubmissionBoundary(submitting.value)

    // Runs again whenever the file list or the keep choice changes, so each add, remove or toggle
    // is reflected in the store.
    LaunchedEffect(serviceEvidence.value, keepDraft.value) {
        withContext(Dispatchers.IO) {
            if (keepDraft.value && serviceEvidence.value.isNotEmpty()) {
                saveServiceEvidenceDraft(draftStore, draftKey, catalog, draftGeneration.value, serviceEvidence)
            } else {
                // With keeping off or no files, the draft is cleared and the new generation is
                // read back for the next save.
                clearServiceRequestDraft(draftStore, draftKey)
                draftGeneration.value = draftStore.generation(draftKey)
            }
        }
    }
    // Shared by the launch effect and by the hold failure path. Cancellation is rethrown so a left
    // screen stops cleanly; any other failure becomes appointmentIssue.
    suspend fun loadAvailability() {
        try {
            availability.value = appointments.loadAvailability(service.serviceCode, barangay.value, version)
            // A server-side active hold is adopted only when the form has none, and the choice is
            // pointed at its date and session so the chips and the held text agree.
            availability.value?.activeHold?.let { if (hold.value == null) { hold.value = it; appointmentChoice.value = "${it.serviceDate}|${it.sessionCode}" } }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            appointmentIssue.value = failed.message
        }
    }
    LaunchedEffect(service.serviceCode, barangay.value) {
        // Skipped until a barangay is chosen, because availability is per barangay.
        if (service.requiresApplicationHold && barangay.value.isNotBlank()) loadAvailability()
    }
    // Files come back for the requirement and scope they were picked for; a changed form drops them.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val launched = pendingLaunch.value ?: return@rememberLauncherForActivityResult
        // Cleared before the empty check, so a cancelled pick leaves no stale scope behind.
        pendingLaunch.value = null
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Compares the barangay and service at launch with the current ones and checks that the
        // requirement still exists. ACCEPT and WAIT_FOR_CATALOG both queue the URIs; either
        // rejection drops them and asks for a new pick.
        when (pendingAttachmentDecision(
            launched.barangay, launched.serviceCode, barangay.value, service.serviceCode, catalog.isAuthoritative,
            service.requirements.any { it.code == launched.requirementCode }
        )) {
            PendingAttachmentDecision.ACCEPT, PendingAttachmentDecision.WAIT_FOR_CATALOG ->
                pendingEvidence.value = launched.copy(uris = uris.map(Uri::toString))
            PendingAttachmentDecision.REJECT_SCOPE, PendingAttachmentDecision.REJECT_REQUIREMENT ->
                evidenceIssue.value = "The service or requirement changed. Select the files again for the current service."
        }
    }
    val camera = rememberCameraCaptureLauncher { success ->
        val file = cameraFile.value
        // The file and the scope are taken and cleared first, whatever the result, so the next
        // capture starts clean.
        cameraFile.value = null
        val launched = pendingLaunch.value
        pendingLaunch.value = null
        // On a failed capture or a missing scope, the photo file is deleted rather than left
        // behind.
        if (success && file != null && launched != null) pendingEvidence.value = launched.copy(uris = listOf(Uri.fromFile(file).toString()))
        else file?.delete()
    }
    ServiceEvidencePreparationEffect(
        evidence = pendingEvidence.value,
        owner = owner,
        barangay = barangay.value,
        catalog = catalog,
        selectedService = service,
        prepare = { pending, requirement ->
            withContext(Dispatchers.IO) {
                // For example, with maxFiles 3 and 2 files attached, room is 1, so only the first
                // picked URI is built; with 4 attached, room is 0 and nothing is built.
                val room = (requirement.maxFiles - serviceEvidence.value.count { it.requirementKey == requirement.code }).coerceAtLeast(0)
                // Built evidence is tagged with the requirement code; file: URIs, which come from
                // the camera path, are then deleted whether or not they fit in the room.
                buildServiceEvidence(pending.uris.take(room), context, requirement, serviceEvidence)
                    .map { it.copy(requirementKey = requirement.code) }
                    .also { pending.uris.filter { it.startsWith("file:") }.forEach { File(Uri.parse(it).path.orEmpty()).delete() } }
            }
        },
        onBusy = { preparing.value = it },
        onConsumed = { files, message ->
            serviceEvidence.value = serviceEvidence.value + files
            evidenceIssue.value = message.ifBlank { null }
            pendingEvidence.value = null
        }
    )

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(service.name, style = MaterialTheme.typography.titleMedium)
        // After a confirmed send only this card shows, and return@Column skips the rest of the
        // form.
        if (sent.value) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(citizenUiText("Request sent", "Naipadala ang request"), style = MaterialTheme.typography.titleMedium)
                    // Shows the first request of kind "service" in the dashboard list.
                    dashboard.requests.firstOrNull { it.kind == "service" }?.let { Text("${it.reference} · ${it.title} · ${it.status}") }
                    CitizenOutlinedButton(onClick = onClose) {
                        CitizenButtonLabel(text = citizenUiText("Back to services", "Bumalik sa mga serbisyo"), icon = Icons.Filled.ArrowBack)
                    }
                }
            }
            return@Column
        }
        // Subdivisions belong to a barangay, so changing the barangay clears the one chosen.
        CitizenChoiceChips("Barangay *", dashboard.barangays, barangay.value) { barangay.value = it; subdivision.value = "" }
        dashboard.subdivisionsByBarangay[barangay.value].orEmpty().takeIf { it.isNotEmpty() }?.let { options ->
            CitizenChoiceChips("Subdivision (optional)", options, subdivision.value) { subdivision.value = if (it == subdivision.value) "" else it }
        }
        CitizenFormTextField(address.value, "Address / street *") { address.value = it }
        CitizenFormTextField(purpose.value, "Purpose *") { purpose.value = it }
        service.fields.forEach { field ->
            val value = details.value[field.key].orEmpty()
            val label = if (field.required) "${field.label} *" else field.label
            // Select fields offer their options as chips; every other field is a text box whose
            // input is cut by takeServiceFieldCodePoints to the field's maxLength.
            if (field.type.equals("select", ignoreCase = true)) {
                CitizenChoiceChips(label, field.options, value) { details.value = details.value + (field.key to it) }
            } else {
                CitizenFormTextField(value, label) { details.value = details.value + (field.key to it.takeServiceFieldCodePoints(field.maxLength)) }
            }
        }
        CitizenFormTextField(contactNo.value, "Contact number") { contactNo.value = it }
        CitizenChoiceChips("Preferred contact", CitizenPreferredContactOptions, preferredContact.value) { preferredContact.value = it }
        if (service.paymentPreferences.isNotEmpty()) {
            CitizenChoiceChips("Payment", service.paymentPreferences, payment.value) { payment.value = it }
            if (service.waiverPolicy.isNotBlank()) Text(service.waiverPolicy, style = MaterialTheme.typography.bodySmall)
            // The same case-insensitive "waiver" test appears in validation, so the reason is
            // required exactly when this box is shown.
            if (payment.value.contains("waiver", ignoreCase = true)) CitizenFormTextField(waiverReason.value, "Reason for the waiver *") { waiverReason.value = it }
        }

        Text(citizenUiText("Requirements", "Mga kailangan"), style = MaterialTheme.typography.labelLarge)
        service.requirements.forEach { requirement ->
            Text(citizenFormLabel(if (requirement.required) "${requirement.label} *" else requirement.label))
            if (requirement.instructions.isNotBlank()) Text(requirement.instructions, style = MaterialTheme.typography.bodySmall)
            // Removing a file only changes the list; the draft effect then saves or clears the
            // store.
            serviceEvidence.value.filter { it.requirementKey == requirement.code }.forEach { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.originalName, Modifier.weight(1f))
                    CitizenActionPill(label = citizenUiText("Remove", "Alisin"), icon = Icons.Filled.Close, onClick = {
                        serviceEvidence.value = serviceEvidence.value - file
                    })
                }
            }
            if (requirement.uploadRequired) {
                // A lambda, so the scope is read at click time and matches the barangay when the
                // picker or camera opened.
                val scopeOf = { PendingServiceEvidence(owner, barangay.value, version, service.serviceCode, requirement.code) }
                CitizenFormActionRow {
                    CitizenOutlinedButton(onClick = {
                        pendingLaunch.value = scopeOf()
                        pickFiles.launch("*/*")
                    }, enabled = !preparing.value) {
                        CitizenButtonLabel(text = citizenUiText("Attach file", "Mag-attach ng file"), icon = Icons.Filled.AttachFile)
                    }
                    // The file is stored before launch so the result callback can find or delete
                    // it. The authority must match the FileProvider the app declares.
                    CitizenOutlinedButton(onClick = {
                        val file = citizenFormCameraFile(context, "service")
                        cameraFile.value = file
                        pendingLaunch.value = scopeOf()
                        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    }, enabled = !preparing.value && !camera.isBusy()) {
                        CitizenButtonLabel(text = citizenUiText("Take photo", "Kumuha ng larawan"), icon = Icons.Filled.PhotoCamera)
                    }
                }
            }
        }
        evidenceIssue.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        EvidenceDraftChoice(checked = keepDraft.value, enabled = !submitting.value, onChange = { keepDraft.value = it })

        // Epoch seconds, taken at each recomposition, so hold expiry is judged whenever the screen
        // redraws.
        val nowEpoch = System.currentTimeMillis() / 1000
        val holdActive = isCitizenChosenHoldActive(appointmentChoice.value, version, service.serviceCode, hold.value, nowEpoch)
        if (service.requiresApplicationHold) {
            Text(citizenUiText("Appointment", "Appointment"), style = MaterialTheme.typography.labelLarge)
            val sessions = availability.value?.sessions.orEmpty()
            // Selection maps back by full label equality, remaining count included; two sessions
            // with identical labels resolve to the first.
            CitizenChoiceChips(
                "Choose a date and session",
                sessions.map { "${it.dateLabel} · ${it.sessionLabel} (${it.remaining} left)" },
                sessions.firstOrNull { it.key == appointmentChoice.value }?.let { "${it.dateLabel} · ${it.sessionLabel} (${it.remaining} left)" }.orEmpty()
            ) { label -> sessions.firstOrNull { "${it.dateLabel} · ${it.sessionLabel} (${it.remaining} left)" == label }?.let { appointmentChoice.value = it.key } }
            val chosen = resolveCitizenAppointmentChoice(appointmentChoice.value, sessions)
            // A choice that no longer resolves to a listed session, with no active hold, is
            // reported as unavailable.
            if (appointmentChoice.value.isNotBlank() && chosen == null && !holdActive) {
                Text(unavailableAppointmentChoiceMessage(appointmentChoice.value), color = MaterialTheme.colorScheme.error)
            }
            hold.value?.takeIf { holdActive }?.let {
                Text(citizenUiText("Held: ${it.serviceDate} ${it.sessionLabel}, until ${it.holdExpiresAt}", "Nakareserba: ${it.serviceDate} ${it.sessionLabel}, hanggang ${it.holdExpiresAt}"))
            }
            // Offered only for a resolvable choice that is not already held.
            if (chosen != null && !holdActive) {
                CitizenOutlinedButton(onClick = {
                    appointmentBusy.value = true
                    appointmentIssue.value = null
                    scope.launch {
                        try {
                            // Each attempt sends a fresh UUID plus any previous hold reference,
                            // which is blank when there is none.
                            hold.value = appointments.acquireHold(ServiceAppointmentHoldRequestV2(
                                barangay.value, service.serviceCode, version, chosen.date, chosen.sessionCode,
                                chosen.availabilityToken, UUID.randomUUID().toString(), hold.value?.holdReference.orEmpty()
                            ))
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failed: Exception) {
                            appointmentIssue.value = failed.message
                            // Availability is reloaded after a failure so the chips show current
                            // sessions and counts.
                            loadAvailability()
                        } finally {
                            // Runs on success, failure and cancellation, so the button is never
                            // left disabled.
                            appointmentBusy.value = false
                        }
                    }
                }, enabled = !appointmentBusy.value) {
                    CitizenButtonLabel(text = citizenUiText("Hold this time", "Ireserba ang oras na ito"), icon = Icons.Filled.EventAvailable)
                }
            }
            appointmentIssue.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        CitizenFormCheck(acknowledged, citizenUiText("I have the listed requirements", "Nasa akin ang mga kailangan"))
        CitizenFormCheck(privacyConsent, citizenUiText("I agree to the privacy notice for service requests", "Sumasang-ayon ako sa privacy notice para sa request"))
        formIssue.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        failure.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            CitizenHelpAction(hotlines = dashboard.hotlines, message = it)
        }
        // Recomputed on every recomposition in a fixed order; Send shows only the first, so the
        // top-most missing item is reported first.
        val issues = listOfNotNull(
            citizenUiText("Choose your barangay.", "Piliin ang barangay.").takeIf { barangay.value.isBlank() },
            citizenUiText("Enter the address.", "Ilagay ang address.").takeIf { address.value.isBlank() },
            citizenUiText("Enter the purpose.", "Ilagay ang layunin.").takeIf { purpose.value.isBlank() }
        ) + service.fields.mapNotNull { it.validationIssue(details.value[it.key].orEmpty()) } + listOfNotNull(
            citizenUiText("Give the reason for the waiver.", "Ibigay ang dahilan ng waiver.").takeIf { payment.value.contains("waiver", ignoreCase = true) && waiverReason.value.isBlank() }
        ) + service.requirements.filter { it.required && it.uploadRequired && serviceEvidence.value.none { e -> e.requirementKey == it.code } }
            .map { "Attach the ${it.label}." } + listOfNotNull(
            citizenUiText("Hold an appointment time first.", "Magreserba muna ng oras ng appointment.").takeIf { service.requiresApplicationHold && !holdActive },
            citizenUiText("Confirm that you have the requirements.", "Kumpirmahin na nasa iyo ang mga kailangan.").takeIf { !acknowledged.value },
            citizenUiText("Agree to the privacy notice to send.", "Sumang-ayon sa privacy notice para maipadala.").takeIf { !privacyConsent.value }
        )
        val changedAfterUnconfirmed = citizenUiText(
            "Your last request may already have been received. Check My Requests before sending a changed one.",
            "Maaaring natanggap na ang huling request. Tingnan muna ang Mga Request Ko bago magpadala ng binago."
        )
        val maybeReceived = citizenUiText(
            "We could not confirm that your request arrived. Send again to retry the same request, or check My Requests.",
            "Hindi makumpirma kung natanggap ang request. Ipadala muli ang parehong request, o tingnan ang Mga Request Ko."
        )
        val refused = citizenUiText("Your request was not accepted. Review it and try again.", "Hindi tinanggap ang request. Suriin at subukang muli.")
        CitizenFormActionRow {
            CitizenOutlinedButton(onClick = onClose, enabled = !submitting.value) {
                CitizenButtonLabel(text = citizenUiText("Back", "Bumalik"), icon = Icons.Filled.ArrowBack)
            }
            // Any issue stops the send and shows that first issue; none clears the old message.
            CitizenPrimaryButton(onClick = {
                formIssue.value = issues.firstOrNull()
                if (issues.isNotEmpty()) return@CitizenPrimaryButton
                val held = hold.value?.takeIf { holdActive }
                val request = NewServiceRequest(
                    barangay = barangay.value,
                    subdivision = subdivision.value,
                    addressLine = address.value.trim(),
                    category = service.category,
                    service = service.name,
                    purpose = purpose.value.trim(),
                    contactNo = citizenRequestContact(contactNo.value),
                    details = service.fields.associate { it.key to details.value[it.key].orEmpty().trim() },
                    catalogVersion = version,
                    serviceCode = service.serviceCode,
                    preferredContact = preferredContact.value,
                    privacyConsent = privacyConsent.value,
                    privacyNoticeVersion = service.privacyNoticeVersion.ifBlank { catalog.privacyNoticeVersion },
                    requirementsAcknowledged = acknowledged.value,
                    documents = serviceEvidence.value,
                    paymentPreference = payment.value,
                    waiverReason = waiverReason.value.trim(),
                    appointmentHoldReference = held?.holdReference.orEmpty(),
                    appointmentHoldToken = held?.holdToken.orEmpty(),
                    appointmentDate = held?.serviceDate.orEmpty(),
                    appointmentSession = held?.sessionCode.orEmpty()
                )
                val fingerprint = citizenSubmissionFingerprint(request.copy(clientSubmissionId = "", payloadSha256 = ""))
                val unconfirmed = unconfirmedFingerprint.value
                if (!canRetryCitizenAttempt(unconfirmed != null, unconfirmed.orEmpty(), fingerprint)) {
                    failure.value = changedAfterUnconfirmed
                    return@CitizenPrimaryButton
                }
                if (unconfirmed == null) clientSubmissionId.value = UUID.randomUUID().toString()
                failure.value = null
                submitting.value = true
                onSubmit(request.copy(clientSubmissionId = clientSubmissionId.value, payloadSha256 = fingerprint)) { outcome ->
                    submitting.value = false
                    // The callback clears submitting first, so the buttons come back on every
                    // outcome.
                    when (outcome) {
                        CitizenCreateOutcome.CONFIRMED -> {
                            unconfirmedFingerprint.value = null
                            // Turning keepDraft off and emptying the files makes the draft effect
                            // clear the stored draft.
                            keepDraft.value = false
                            serviceEvidence.value = emptyList()
                            sent.value = true
                        }
                        CitizenCreateOutcome.REJECTED -> {
                            // Forgetting the fingerprint means the next send gets a new id.
                            unconfirmedFingerprint.value = null
                            failure.value = refused
                        }
                        CitizenCreateOutcome.UNCONFIRMED -> {
                            // Kept so that sending identical content again reuses the id, while
                            // changed content is held back.
                            unconfirmedFingerprint.value = fingerprint
                            failure.value = maybeReceived
                        }
                    }
                }
            }, enabled = !submitting.value && !preparing.value) {
                CitizenButtonLabel(
                    text = if (submitting.value) citizenUiText("Sending…", "Ipinapadala…") else citizenUiText("Send request", "Ipadala ang request"),
                    icon = Icons.Filled.Send
                )
            }
        }
    }
}
