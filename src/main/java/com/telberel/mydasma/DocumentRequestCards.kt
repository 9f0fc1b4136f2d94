/*
 * Renders the appointment, queue, waitlist and pickup-booking cards inside a document request's
 * detail and sends the resident's changes on them to the clearance gateway. DocumentRequestCards
 * decides which cards appear from the request's booking state and owns one success message that
 * the manage, waitlist and booking cards write into, while each card keeps its own error,
 * submitting flag and action id. Each change runs in a coroutine from the card's remembered scope.
 * When it ends with the success message set, or with the manage dialog closed, onChanged asks the
 * caller to reload the detail. DocumentSessionChoices lists sessions for both rescheduling and the
 * deferred booking.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A document request's appointment, waitlist and queue, in its detail: the pass with reschedule
 * and cancel, the queue position, a later pickup booking, and the waitlist with its offers.
 * [onChanged] reloads the detail after the office accepted a change.
 */
@Composable
internal fun DocumentRequestCards(request: CitizenRequest, gateway: DocumentClearanceGateway, onChanged: () -> Unit) {
    // Without service details the composable emits nothing, not even an empty column.
    val service = request.serviceDetails ?: return
    val booking = service.booking
    // Complaints and plain service requests carry none of these.
    if (service.serviceCode.isBlank() && service.appointment == null && !booking.appointmentRequired && booking.waitlist == null) return
    // Held here, not in a card: a confirmed change can swap the card it came from for another.
    val message = remember(request.reference) { mutableStateOf<String?>(null) }
    // The shared message comes first, so a success from any card shows above all of them.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the shared success is shown here; each card shows its own error next to its own
        // controls.
        DocumentMessages(message.value, null)
        // The pass decides whether the manage and queue cards exist at all.
        val pass = service.appointment
        if (pass != null) {
            DocumentAppointmentManageCard(request, service, pass, gateway, message, onChanged)
            // The queue card is keyed on the pass, so a reloaded pass makes it fetch the queue
            // again.
            DocumentQueueCard(request.reference, pass, gateway)
        }
        // A waitlist entry gets its card even when a pass is also present, since the two checks
        // are independent.
        booking.waitlist?.let { DocumentWaitlistCard(request.reference, it, gateway, message, onChanged) }
        // The corrections card is shown for every request that gets this far, whatever its booking
        // state.
        DocumentCorrectionsCard(request, service, gateway, message, onChanged)
        // The booking offer and the validation note never show beside a held pass or waitlist
        // entry.
        if (pass == null && booking.waitlist == null) {
            when {
                // canBook is checked first, so when both flags are true the booking card shows,
                // not the note.
                booking.canBook -> DocumentDeferredBookingCard(request, service, gateway, message, onChanged)
                // Required but not yet bookable gives a static card with no action.
                booking.appointmentRequired -> DocumentCard {
                    Text(stringResource(R.string.document_appointment), fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.document_schedule_after_validation), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Sessions to choose from; a full one that keeps a waitlist can be joined instead. */
@Composable
private fun DocumentSessionChoices(
    sessions: List<DocumentAppointmentSession>,
    selectedKey: String?,
    onSelect: (DocumentAppointmentSession) -> Unit,
    onJoinWaitlist: ((DocumentAppointmentSession) -> Unit)? = null,
) {
    // An empty list shows only the no-slots text, because the loop below draws nothing.
    if (sessions.isEmpty()) Text(stringResource(R.string.document_no_slots))
    sessions.forEach { session ->
        val bookable = session.isBookable()
        // A full session gets no click handler, so it cannot be selected. The highlight compares
        // keys, so a reloaded list keeps the same session marked.
        DocumentCard(selected = session.key == selectedKey, onClick = if (bookable) ({ onSelect(session) }) else null) {
            // Blank labels fall back to the raw date and session code.
            Text(session.dateLabel.ifBlank { session.date }, fontWeight = FontWeight.SemiBold)
            Text(session.sessionLabel.ifBlank { session.sessionCode }, style = MaterialTheme.typography.bodyMedium)
            // The plural form follows the remaining count; for example, 1 picks the singular form
            // and 3 the plural.
            Text(
                if (bookable) pluralStringResource(R.plurals.document_slots_left, session.remaining, session.remaining)
                else stringResource(R.string.document_session_full),
                style = MaterialTheme.typography.bodySmall
            )
            // Joining needs a full session that allows a waitlist and a handler from the caller.
            // Rescheduling passes none, so only the deferred booking offers it.
            if (!bookable && session.allowWaitlist && onJoinWaitlist != null) {
                CitizenActionPill(label = stringResource(R.string.document_join_waitlist), onClick = { onJoinWaitlist(session) })
            }
        }
    }
}

/**
 * Either argument may be null. Each non-null one becomes a line, with success in the primary
 * colour above error in the error colour.
 */
@Composable
private fun DocumentMessages(success: String?, error: String?) {
    success?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Shows the pass and, when it can be rescheduled or cancelled, a manage card. Its buttons open one
 * of two dialogs chosen by activeAction, which is "reschedule", "cancel" or null for none.
 */
@Composable
private fun DocumentAppointmentManageCard(
    request: CitizenRequest,
    service: ServiceDetails,
    pass: DocumentAppointmentPass,
    gateway: DocumentClearanceGateway,
    successMessage: MutableState<String?>,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activeAction = remember { mutableStateOf<String?>(null) }
    val selectedSession = remember { mutableStateOf<DocumentAppointmentSession?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val loadingSlots = remember { mutableStateOf(false) }
    val availability = remember { mutableStateOf<DocumentAppointmentAvailability?>(null) }
    // Kept next to selectedSession and handed with it to the loader and the reschedule call.
    val rescheduleChoiceKey = remember { mutableStateOf<String?>(null) }
    // Passed as state to both the loader and the reschedule call, so each reads whatever the other
    // last wrote.
    val resolvedServiceCode = remember { mutableStateOf(service.serviceCode) }
    // Created once per card instance and kept across recompositions, so every reschedule attempt
    // from this card sends the same id unless a helper replaces it.
    val rescheduleActionId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val cancelActionId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Both dismiss actions receive the reason, the selection and the error, so closing either
    // dialog can reset them together.
    val cancellationReason = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Rebuilt only when the service or reference changes; otherwise the same callable serves as
    // the button handler.
    val loadSlots = remember(service, request.reference) {
        LiveSlotsLoader(
            scope, activeAction, selectedSession, errorMessage, successMessage, loadingSlots, context, gateway, service,
            request.reference, resolvedServiceCode, request.title, availability, rescheduleChoiceKey
        )
    }
    val dismissReschedule = remember {
        DismissRescheduleAction(submitting, activeAction, selectedSession, rescheduleChoiceKey, cancellationReason, errorMessage)
    }
    val dismissCancel = remember {
        DismissCancelAction(submitting, activeAction, selectedSession, rescheduleChoiceKey, cancellationReason, errorMessage)
    }

    // The pass card shows even when neither reschedule nor cancel is allowed.
    DocumentAppointmentPassCard(pass)
    if (pass.canReschedule || pass.canCancel) {
        DocumentCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DocumentFlowContent.manageAppointmentIcon()
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.document_manage_appointment), fontWeight = FontWeight.SemiBold)
            }
            Text(stringResource(R.string.document_manage_appointment_help), style = MaterialTheme.typography.bodySmall)
            // Errors show here only while no dialog is open; an open dialog shows the same
            // errorMessage itself, so it never appears twice.
            DocumentMessages(null, errorMessage.value.takeIf { activeAction.value == null })
            CitizenFormActionRow {
                // Reschedule runs the slot loader instead of setting activeAction directly; the
                // loader holds the action, selection and message states.
                if (pass.canReschedule) CitizenOutlinedButton(onClick = loadSlots, content = DocumentFlowContent.rescheduleLabel)
                if (pass.canCancel) {
                    // Cancel clears both messages and opens its dialog without any network call.
                    CitizenOutlinedButton(onClick = {
                        errorMessage.value = null
                        successMessage.value = null
                        activeAction.value = "cancel"
                    }, content = DocumentFlowContent.cancelAppointmentLabel)
                }
            }
        }
    }
    // Any other value of activeAction shows no dialog.
    when (activeAction.value) {
        "reschedule" -> AlertDialog(
            onDismissRequest = dismissReschedule,
            title = { Text(stringResource(R.string.document_choose_new_slot)) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The loading line and a previously loaded list can show together.
                    if (loadingSlots.value) Text(stringResource(R.string.document_loading_slots))
                    // The session the pass already holds is filtered out by date and session code
                    // together; for example, a pass on a day's AM session hides that AM session
                    // but keeps the same day's PM session.
                    availability.value?.let { loaded ->
                        DocumentSessionChoices(loaded.sessions.filterNot { it.date == pass.date && it.sessionCode == pass.sessionCode }, selectedSession.value?.key, {
                            selectedSession.value = it
                            rescheduleChoiceKey.value = it.key
                        })
                    }
                    if (submitting.value) Text(stringResource(R.string.document_updating_appointment))
                    DocumentMessages(null, errorMessage.value)
                }
            },
            confirmButton = {
                CitizenPrimaryButton(
                    onClick = {
                        val slot = selectedSession.value ?: return@CitizenPrimaryButton
                        submitting.value = true
                        errorMessage.value = null
                        scope.launch {
                            // Suspends until the gateway call ends; the helper receives the
                            // dialog, selection, message and submitting states to update.
                            rescheduleAppointment(
                                gateway, request.reference, pass, slot, context, rescheduleActionId, successMessage, activeAction,
                                availability, selectedSession, errorMessage, resolvedServiceCode, service, submitting
                            )
                            // Reload only when the helper closed the dialog; a failure that leaves
                            // it open just shows errorMessage inside it.
                            if (activeAction.value == null) onChanged()
                        }
                    },
                    enabled = selectedSession.value != null && !submitting.value
                ) { CitizenButtonLabel(text = stringResource(R.string.document_confirm_reschedule), icon = Icons.Default.CheckCircle) }
            },
            dismissButton = { CitizenOutlinedButton(onClick = dismissReschedule, enabled = !submitting.value, content = DocumentFlowContent.keepAfterRescheduleLabel) }
        )
        "cancel" -> AlertDialog(
            onDismissRequest = dismissCancel,
            title = { Text(stringResource(R.string.document_cancel_appointment)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The reason is cut to 500 characters, so pasting 600 keeps the first 500.
                    OutlinedTextField(
                        value = cancellationReason.value,
                        onValueChange = { cancellationReason.value = it.take(500) },
                        label = DocumentFlowContent.cancellationReasonLabel,
                        supportingText = DocumentFlowContent.cancellationReasonHelp,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (submitting.value) Text(stringResource(R.string.document_cancelling_appointment))
                    DocumentMessages(null, errorMessage.value)
                }
            },
            confirmButton = {
                CitizenPrimaryButton(
                    onClick = {
                        submitting.value = true
                        errorMessage.value = null
                        scope.launch {
                            // Receives the reason holder and the cancel action id together with
                            // the states it updates.
                            cancelAppointment(
                                gateway, request.reference, pass, context, cancelActionId, cancellationReason, successMessage,
                                activeAction, errorMessage, submitting
                            )
                            // As with rescheduling, the detail reloads only once the dialog has
                            // been closed.
                            if (activeAction.value == null) onChanged()
                        }
                    },
                    enabled = cancellationReason.value.isNotBlank() && !submitting.value
                ) { CitizenButtonLabel(text = stringResource(R.string.document_confirm_cancel), icon = Icons.Default.CheckCircle) }
            },
            dismissButton = { CitizenOutlinedButton(onClick = dismissCancel, enabled = !submitting.value, content = DocumentFlowContent.keepAfterCancelLabel) }
        )
    }
}

/** The resident's place in the office queue on the appointment day. */
@Composable
private fun DocumentQueueCard(reference: String, pass: DocumentAppointmentPass, gateway: DocumentClearanceGateway) {
    // Not keyed, so the last queue state stays on screen until a refetch replaces it.
    val queue = remember { mutableStateOf<DocumentQueueState?>(null) }
    LaunchedEffect(reference, pass) {
        // Any failure other than cancellation turns into null, which hides the card.
        queue.value = try {
            gateway.queueState(reference)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The queue is a convenience; the pass alone is enough at the office.
            null
        }
    }
    // Nothing shows until a queue state has loaded and it carries a queue number.
    val state = queue.value ?: return
    val number = state.queueNumber ?: return
    DocumentCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DocumentFlowContent.queueIcon()
            Spacer(Modifier.width(8.dp))
            Text("${stringResource(R.string.document_queue_number)}: $number", fontWeight = FontWeight.SemiBold)
        }
        Text("${stringResource(R.string.document_queue_people_ahead)}: ${state.peopleAhead}")
        // The estimate is in minutes, with the wording chosen by citizenUiText.
        Text("${stringResource(R.string.document_queue_estimate)}: ${citizenUiText("about ${state.estimatedWaitMinutes} min", "mga ${state.estimatedWaitMinutes} min")}")
        // The now-serving line appears only when the office reports a number.
        state.nowServingQueueNumber?.let { Text(citizenUiText("Now serving: $it", "Kasalukuyang tinatawag: $it"), style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Books a pickup session for a request that has neither a pass nor a waitlist entry. Sessions load
 * on demand, then the resident confirms one or joins a full session's waitlist.
 */
@Composable
private fun DocumentDeferredBookingCard(
    request: CitizenRequest,
    service: ServiceDetails,
    gateway: DocumentClearanceGateway,
    message: MutableState<String?>,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val availability = remember { mutableStateOf<DocumentAppointmentAvailability?>(null) }
    val bookingChoiceKey = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<DocumentAppointmentSession?>(null) }
    // Starts empty, unlike the waitlist and manage cards, which generate an id up front; the
    // submit helpers receive the holder.
    val actionId = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // The loader shares the availability, selection and loading states that submitDeferredBooking
    // later receives again.
    val loadSlots = remember(service, request.reference) {
        SlotsLoader(scope, loading, error, service, context, gateway, request.reference, request.title, availability, bookingChoiceKey, selected)
    }
    // Each send starts clean; the outcome lands in message or error.
    val send: (suspend () -> Unit) -> Unit = { action ->
        submitting.value = true
        error.value = null
        message.value = null
        scope.launch {
            action()
            // send cleared message before launching, so only a success from this action can set
            // it, and an error leaves the card without a reload.
            if (message.value != null) onChanged()
        }
    }
    DocumentCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DocumentFlowContent.appointmentIcon()
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.document_appointment), fontWeight = FontWeight.SemiBold)
        }
        Text(stringResource(R.string.document_no_appointment), style = MaterialTheme.typography.bodySmall)
        DocumentMessages(null, error.value)
        // The book button shows only before the first load; afterwards the retry button below
        // reloads.
        if (availability.value == null) {
            CitizenPrimaryButton(onClick = loadSlots, enabled = !loading.value, content = DocumentFlowContent.bookPickupLabel)
        }
        if (loading.value) Text(stringResource(R.string.document_loading_slots))
    }
    // The session list is drawn below the card, not inside it. A waitlist tap is ignored while a
    // send is running.
    availability.value?.let { loaded ->
        DocumentSessionChoices(
            loaded.sessions,
            selected.value?.key,
            onSelect = {
                selected.value = it
                bookingChoiceKey.value = it.key
            },
            onJoinWaitlist = { session ->
                if (!submitting.value) send { submitDeferredWaitlistJoin(gateway, request.reference, session, actionId, message, error, submitting) }
            }
        )
        CitizenFormActionRow {
            // Does nothing without a selection. The booking helper also gets the scope and loader
            // states, along with the shared message.
            CitizenPrimaryButton(
                onClick = {
                    val slot = selected.value ?: return@CitizenPrimaryButton
                    send {
                        submitDeferredBooking(
                            gateway, request.reference, slot, actionId, message, selected, error, scope, loading, service,
                            context, request.title, availability, bookingChoiceKey, submitting
                        )
                    }
                },
                enabled = selected.value != null && !submitting.value,
                content = DocumentFlowContent.confirmPickupLabel
            )
            // Disabled while a load is running, so taps cannot start overlapping loads.
            CitizenOutlinedButton(onClick = loadSlots, enabled = !loading.value, content = DocumentFlowContent.retrySlotsLabel)
        }
    }
}

/**
 * Shows the resident's waitlist entry. An offered place gets accept and decline buttons; any other
 * status gets leave.
 */
@Composable
private fun DocumentWaitlistCard(
    reference: String,
    waitlist: DocumentWaitlistState,
    gateway: DocumentClearanceGateway,
    message: MutableState<String?>,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One id per card instance, used by accept, decline and leave alike.
    val actionId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // Same pattern as the booking card: the shared message is cleared first, and the detail
    // reloads only if the action sets it again.
    val send: (suspend () -> Unit) -> Unit = { action ->
        submitting.value = true
        error.value = null
        message.value = null
        scope.launch {
            action()
            if (message.value != null) onChanged()
        }
    }
    // Case-insensitive, so "OFFERED" and "offered" both match; any other status is treated as
    // still waiting.
    val offered = waitlist.status.equals("Offered", ignoreCase = true)
    DocumentCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DocumentFlowContent.calendarIcon()
            Spacer(Modifier.width(8.dp))
            Text(
                if (offered) citizenUiText("A place opened for you", "May bakanteng puwesto para sa iyo")
                else citizenUiText("On the waitlist", "Nasa waitlist"),
                fontWeight = FontWeight.SemiBold
            )
        }
        // Trimmed, so a blank session code leaves no trailing space; if both parts are blank the
        // line is empty.
        Text("${waitlist.date} ${waitlist.sessionCode}".trim(), style = MaterialTheme.typography.bodyMedium)
        // The position shows only while waiting and only when the office sent one.
        waitlist.position?.takeIf { !offered }?.let { Text(citizenUiText("Position: $it", "Puwesto: $it"), style = MaterialTheme.typography.bodySmall) }
        // The expiry appears as the office sent it, only for an offer with a non-blank value.
        if (offered && waitlist.offerExpiresAt.isNotBlank()) {
            Text(citizenUiText("Answer before ${waitlist.offerExpiresAt}", "Sumagot bago ang ${waitlist.offerExpiresAt}"), style = MaterialTheme.typography.bodySmall)
        }
        DocumentMessages(null, error.value)
        CitizenFormActionRow {
            if (offered) {
                CitizenPrimaryButton(
                    onClick = { send { submitWaitlistAcceptOffer(gateway, reference, waitlist, actionId, message, error, submitting) } },
                    enabled = !submitting.value,
                    content = DocumentFlowContent.acceptOfferLabel
                )
                CitizenOutlinedButton(
                    onClick = { send { submitWaitlistDeclineOffer(gateway, reference, waitlist, actionId, message, error, submitting) } },
                    enabled = !submitting.value,
                    content = DocumentFlowContent.declineOfferLabel
                )
            } else {
                // A new LeaveWaitlistAction is built on each tap and invoked at once inside send.
                CitizenOutlinedButton(
                    onClick = { send { LeaveWaitlistAction(gateway, reference, waitlist, actionId, message, error, submitting)() } },
                    enabled = !submitting.value,
                    content = DocumentFlowContent.leaveWaitlistLabel
                )
            }
        }
    }
}
