/*
 * Builds the detail view of one citizen request: it starts a reload for the reference, always
 * shows a back button, and, once a request is present, emits a run of titled cards straight into
 * the caller's layout with no container of its own. Each section composable takes one slice of the
 * request, and several return early when their slice is empty, so a card appears only when the
 * server sent something for it. DetailCard frames every section and DetailLine drops blank values,
 * so empty rows never reach the screen. The gateway is passed down to the parts that load more,
 * open files or send input, while their progress lives in local remembered flags.
 */
package com.telberel.mydasma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One request: its progress, details, decision, payment, receipt, privacy notes, evidence files,
 * timeline and what the citizen may do next. Opening it loads the request afresh.
 */
@Composable
internal fun CitizenRequestDetailScreen(
    reference: String,
    request: CitizenRequest?,
    requests: CitizenRequestsGateway,
    onClose: () -> Unit,
    documentCards: @Composable (CitizenRequest) -> Unit = {}
) {
    // Keyed on the reference, so opening a different request resets the flag to true and the
    // loading text shows again.
    val loading = remember(reference) { mutableStateOf(true) }
    // Runs once per reference shown. The callback clears the flag whatever Boolean it receives, so
    // a failed reload also ends the loading state.
    LaunchedEffect(reference) { requests.reload(reference) { loading.value = false } }

    // Drawn before the null check, so the way back is there while loading and when the request is
    // missing.
    CitizenOutlinedButton(onClick = onClose) {
        CitizenButtonLabel(citizenUiText("Back to my requests", "Bumalik sa aking mga kahilingan"), Icons.AutoMirrored.Filled.ArrowBack)
    }
    Spacer(Modifier.height(8.dp))
    // With no request, the text depends only on the flag: "Loading" until reload reports back,
    // then "not in your list". The return skips every section below.
    if (request == null) {
        Text(
            if (loading.value) citizenUiText("Loading the request…", "Kinukuha ang kahilingan…")
            else citizenUiText("This request is not in your list.", "Wala ang kahilingang ito sa iyong listahan."),
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }
    // A blank title falls back to the reference, so a request with an empty title and reference
    // "R-1" is headed "R-1".
    Text(request.title.ifBlank { request.reference }, style = MaterialTheme.typography.headlineSmall)
    Text("${request.reference} · ${request.status}", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    // Drawn for every request; unlike the cards below, it has no empty check of its own.
    RequestProgress(request)
    // Complaint and service cards each appear only when their details are non-null. Nothing here
    // stops both from showing for one request.
    request.complaintDetails?.let { ComplaintSection(it, requests) }
    request.serviceDetails?.let { ServiceSection(it) }
    // These three sections always get a value and decide for themselves, by early return, whether
    // to draw a card.
    DecisionSection(request.decision)
    PaymentSection(request.payment)
    ReceiptSection(request.receipt)
    // The files come from the request's actions, not from the complaint or service details.
    EvidenceSection(request.actions.evidenceAttachments, requests)
    // The timeline card is always drawn, even with no events, so its "load earlier" pill can still
    // appear.
    TimelineSection(request, requests)
    // A document request's appointment, waitlist and queue cards go here.
    documentCards(request)
    // Order here is order on screen: office actions, then the citizen's follow-up cards, then
    // privacy notes last.
    CitizenRequestActionsPanel(request, requests)
    CitizenRequestFollowUpCards(request, requests)
    ComplianceSection(request.compliance)
}

@Composable
private fun RequestProgress(request: CitizenRequest) {
    // Progress display data is derived from the request's own workflow for its current status.
    val stage = request.workflow.presentation(request.status)
    DetailCard(citizenUiText("Progress", "Pag-usad")) {
        Text(stage.stageLabel, fontWeight = FontWeight.SemiBold)
        // A negative percent hides the bar. Otherwise the percent is scaled to 0..1, so 40 becomes
        // 0.4.
        if (stage.progressPercent >= 0) {
            LinearProgressIndicator(progress = { stage.progressPercent / 100f }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        }
        // stageIndex counts from zero and is shown plus one, so index 0 with a stageCount of 4
        // reads "Stage 1 of 4".
        Text(citizenUiText("Stage ${stage.stageIndex + 1} of ${stage.stageCount}", "Yugto ${stage.stageIndex + 1} sa ${stage.stageCount}"), style = MaterialTheme.typography.bodySmall)
        if (stage.nextActionLabel.isNotBlank()) Text(stage.nextActionLabel, style = MaterialTheme.typography.bodyMedium)
        // The deadline line appears only when deadlineAt is non-blank; its label goes through
        // citizenFormLabel first.
        if (stage.deadlineAt.isNotBlank()) Text("${citizenFormLabel(stage.deadlineLabel)}: ${stage.deadlineAt}", style = MaterialTheme.typography.bodySmall)
        if (stage.isOverdue) Text(citizenUiText("Overdue", "Lampas na sa takdang oras"), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun ComplaintSection(details: ComplaintDetails, requests: CitizenRequestsGateway) {
    DetailCard(citizenUiText("Complaint details", "Detalye ng reklamo")) {
        DetailLine(citizenUiText("Description", "Paglalarawan"), details.description)
        // Only the non-blank parts are joined. A blank subdivision gives "addressLine, barangay",
        // and all three blank gives an empty string, which DetailLine hides.
        DetailLine(citizenUiText("Location", "Lokasyon"), listOf(details.addressLine, details.subdivision, details.barangay).filter { it.isNotBlank() }.joinToString(", "))
        DetailLine(citizenUiText("Landmark", "Palatandaan"), details.landmark)
        DetailLine(citizenUiText("Priority", "Prayoridad"), details.priority)
        DetailLine(citizenUiText("Assigned to", "Nakatalaga kay"), details.assignedTo)
        DetailLine(citizenUiText("Reply by", "Sumagot bago"), details.citizenResponseDueAt)
        // Each message is labelled by its actor type, or by its message type when the actor type
        // is blank. A blank message text is hidden by DetailLine.
        if (details.missingFields.isNotEmpty()) DetailLine(citizenUiText("Missing details", "Kulang na detalye"), details.missingFields.joinToString(", "))
        details.messages.forEach { DetailLine(it.actorType.ifBlank { it.messageType }, it.message) }
        // Each photo view gets the gateway, which exposes the signed-in access token for images.
        details.photos.forEach { ComplaintPhotoView(it, requests) }
    }
}

@Composable
private fun ServiceSection(details: ServiceDetails) {
    DetailCard(citizenUiText("Request details", "Detalye ng kahilingan")) {
        DetailLine(citizenUiText("Category", "Kategorya"), details.requestCategory)
        DetailLine(citizenUiText("Purpose", "Layunin"), details.purpose)
        DetailLine(citizenUiText("Address", "Tirahan"), listOf(details.addressLine, details.subdivision, details.barangay).filter { it.isNotBlank() }.joinToString(", "))
        // Custom fields are listed in the order received, each label passed through
        // citizenFormLabel.
        details.fields.forEach { DetailLine(citizenFormLabel(it.label), it.value) }
        DetailLine(citizenUiText("Latest update", "Pinakabagong update"), details.latestPublicUpdate)
        DetailLine(citizenUiText("Validation", "Pagpapatunay"), details.validationStatus)
        DetailLine(citizenUiText("Inspection", "Inspeksiyon"), details.inspectionStatus)
        // Shown only for a fee above zero, with two decimals, so 150.5 with status "paid" reads
        // "PHP 150.50 · paid".
        if (details.requiredFee > 0) DetailLine(citizenUiText("Fee", "Bayad"), "PHP %.2f · %s".format(details.requiredFee, details.paymentStatus))
        DetailLine(citizenUiText("Claim code", "Claim code"), details.claimCode)
        // A document's status and reason are joined only when non-blank. When both are blank, the
        // line is hidden.
        details.documents.forEach { DetailLine(it.label, listOf(it.status, it.statusReason).filter { s -> s.isNotBlank() }.joinToString(" · ")) }
    }
}

@Composable
private fun DecisionSection(decision: CitizenRequestDecision) {
    // The card needs a code or a label. A decision with only a reason or a date is not shown.
    if (decision.code.isBlank() && decision.label.isBlank()) return
    DetailCard(citizenUiText("Decision", "Desisyon")) {
        // The row is labelled by the decision number, falling back to "Decision", and its value is
        // the label or else the code.
        DetailLine(decision.decisionNo.ifBlank { citizenUiText("Decision", "Desisyon") }, decision.label.ifBlank { decision.code })
        DetailLine(citizenUiText("Reason", "Dahilan"), decision.reason)
        DetailLine(citizenUiText("Legal basis", "Batayang legal"), decision.legalBasis)
        DetailLine(citizenUiText("Decided by", "Nagpasya"), decision.authority)
        DetailLine(citizenUiText("Decided on", "Petsa ng desisyon"), decision.decidedAt)
        // The deadline, instructions and contact for an appeal are shown only while canAppeal is
        // true.
        if (decision.canAppeal) {
            DetailLine(citizenUiText("Appeal by", "Mag-apela bago"), decision.appealDueAt)
            DetailLine(citizenUiText("How to appeal", "Paano mag-apela"), decision.appealInstructions)
            DetailLine(citizenUiText("Appeal contact", "Contact para sa apela"), decision.appealContact)
        }
        // This summary is outside the canAppeal check, so an appeal already filed still shows
        // after the right to appeal has ended.
        DetailLine(citizenUiText("Appeal", "Apela"), listOf(decision.appealNo, decision.appealStatus, decision.appealResolution).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

@Composable
private fun PaymentSection(payment: CitizenRequestPayment) {
    // Hidden only when there is no status and the amount is zero or less. A status alone still
    // shows the card, with an amount of 0.00.
    if (payment.status.isBlank() && payment.amount <= 0.0) return
    DetailCard(citizenUiText("Payment", "Bayad")) {
        // The currency is put before the two-decimal amount, so "PHP" and 75.0 read "PHP 75.00".
        DetailLine(citizenUiText("Amount", "Halaga"), "${payment.currency} %.2f".format(payment.amount))
        DetailLine(citizenUiText("Status", "Status"), payment.status)
        DetailLine(citizenUiText("Payment reference", "Reference ng bayad"), payment.reference)
        DetailLine(citizenUiText("Instructions", "Mga tagubilin"), payment.instructions)
    }
}

@Composable
private fun ReceiptSection(receipt: CitizenRequestReceipt) {
    // The receipt number is the only field that decides whether this card appears.
    if (receipt.reference.isBlank()) return
    DetailCard(citizenUiText("Receipt", "Resibo")) {
        DetailLine(citizenUiText("Receipt number", "Numero ng resibo"), receipt.reference)
        DetailLine(citizenUiText("Issued", "Inilabas"), receipt.issuedAt)
        DetailLine(citizenUiText("Verify at", "I-verify sa"), receipt.verificationUrl)
    }
}

@Composable
private fun ComplianceSection(compliance: CitizenRequestCompliance) {
    // Any of a retention notice, a privacy contact or a legal hold shows the card. A data-rights
    // text alone does not.
    if (compliance.retentionNotice.isBlank() && compliance.privacyContact.isBlank() && !compliance.legalHold) return
    DetailCard(citizenUiText("Privacy", "Privacy")) {
        DetailLine(citizenUiText("Keeping your data", "Pag-iingat ng datos"), compliance.retentionNotice)
        DetailLine(citizenUiText("Privacy contact", "Contact sa privacy"), compliance.privacyContact)
        DetailLine(citizenUiText("Your data rights", "Iyong karapatan sa datos"), compliance.dataSubjectRequest)
        if (compliance.legalHold) Text(citizenUiText("This record is under legal hold.", "Ang rekord na ito ay nasa legal hold."), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun EvidenceSection(files: List<CitizenRequestEvidenceAttachment>, requests: CitizenRequestsGateway) {
    if (files.isEmpty()) return
    // This is the screen's context, handed on to openEvidence because a viewer must be started
    // from it.
    val context = LocalContext.current
    // Both flags are shared by every file in the card. openingId holds the id of the file being
    // opened, or null when none is.
    val openIssue = remember { mutableStateOf(false) }
    val openingId = remember { mutableStateOf<Long?>(null) }
    DetailCard(citizenUiText("Submitted files", "Mga ipinasang file")) {
        files.forEach { file ->
            Text(file.originalName, fontWeight = FontWeight.Medium)
            Text(listOf(file.action, file.createdAt).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            // While any file is opening, every pill is disabled and only that file's label reads
            // "Opening…", so one file opens at a time.
            CitizenActionPill(
                label = if (openingId.value == file.id) citizenUiText("Opening…", "Binubuksan…") else citizenUiText("Open ${file.originalName}", "Buksan ang ${file.originalName}"),
                onClick = { requests.openEvidence(context, file, openIssue, openingId) },
                icon = Icons.Filled.AttachFile,
                enabled = openingId.value == null
            )
        }
        // One message serves the whole card; it does not say which file failed.
        if (openIssue.value) {
            Text(citizenUiText("The file could not be opened. Try again.", "Hindi mabuksan ang file. Subukan muli."), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun TimelineSection(request: CitizenRequest, requests: CitizenRequestsGateway) {
    // Keyed on the reference, so a different request starts with the pill enabled.
    val loading = remember(request.reference) { mutableStateOf(false) }
    DetailCard(citizenUiText("Timeline", "Timeline")) {
        request.timeline.forEach { event ->
            Text(event.title.ifBlank { event.status }, fontWeight = FontWeight.Medium)
            if (event.details.isNotBlank()) Text(event.details, style = MaterialTheme.typography.bodyMedium)
            Text(listOf(event.status, event.createdAt).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
        }
        // The pill appears only while the server reports more pages, and asks for the page after
        // nextCursor.
        if (request.timelinePage.hasMore) {
            // The flag is raised before the call and cleared when it reports back, whatever the
            // outcome. The pill stays disabled meanwhile, so the same cursor is not requested
            // twice.
            CitizenActionPill(
                label = citizenUiText("Load earlier updates", "Ipakita ang mas naunang update"),
                onClick = {
                    loading.value = true
                    requests.loadTimelinePage(request.reference, request.timelinePage.nextCursor) { loading.value = false }
                },
                icon = Icons.Filled.History,
                enabled = !loading.value
            )
        }
    }
}

/** A titled card of the detail screen. */
@Composable
internal fun DetailCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full width, with 12dp below, so stacked cards keep an even gap.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = CitizenDesignTokens.cardShape,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // Content runs in the column's scope, so the section's items stack under the title.
            content()
        }
    }
}

/** A label and its value; nothing when the server sent no value. */
@Composable
internal fun DetailLine(label: String, value: String) {
    // Whitespace-only values count as blank, so their label is hidden as well.
    if (value.isBlank()) return
    Text(label, style = MaterialTheme.typography.labelMedium)
    Text(value, style = MaterialTheme.typography.bodyMedium)
}
