package com.telberel.mydasma

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the citizen may do next, exactly as the server allows it for the request's current state
 * and row version: one action at a time, with its message, correction fields and privacy consent.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun CitizenRequestActionsPanel(request: CitizenRequest, requests: CitizenRequestsGateway) {
    val allowed = request.actions.allowed.mapNotNull(CitizenRequestActionKind::fromWire)
        .filter { it != CitizenRequestActionKind.UPLOAD_REQUIREMENTS || request.actions.supportsAttachments(it) }
    if (allowed.isEmpty()) return
    val chosen = remember(request.reference) { mutableStateOf<CitizenRequestActionKind?>(null) }
    val message = remember(request.reference) { mutableStateOf("") }
    val corrections = remember(request.reference) { mutableStateMapOf<String, String>() }
    val consent = remember(request.reference) { mutableStateOf(false) }
    val sending = remember(request.reference) { mutableStateOf(false) }
    val evidence = remember(request.reference) { mutableStateOf(listOf<ComplaintEvidence>()) }
    val context = LocalContext.current
    val draftStore = remember(context) { EvidenceDraftStore(context) }

    DetailCard(citizenUiText("What you can do", "Ano ang maaari mong gawin")) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            allowed.forEach { kind ->
                CitizenActionPill(label = actionLabel(kind), onClick = { chosen.value = kind })
            }
        }
        val action = chosen.value ?: return@DetailCard
        Spacer(Modifier.height(8.dp))
        Text(actionLabel(action), style = MaterialTheme.typography.titleSmall)
        val fields = if (action == CitizenRequestActionKind.CORRECT_AND_RESUBMIT) request.actions.correctionFields else emptyList()
        fields.forEach { field ->
            val options = field.optionsByParent[corrections[field.dependsOn].orEmpty()] ?: field.options
            val value = corrections[field.key] ?: field.value
            if (options.isEmpty()) {
                OutlinedTextField(
                    value = value,
                    onValueChange = { corrections[field.key] = it.take(field.maxLength) },
                    label = { Text(citizenFormLabel(field.label)) },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Text(citizenFormLabel(field.label), style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    options.forEach { option ->
                        FilterChip(selected = value == option, onClick = { corrections[field.key] = option }, label = { Text(option) })
                    }
                }
            }
        }
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it.take(2_000) },
            label = { Text(citizenUiText("Message to the office", "Mensahe sa opisina")) },
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
        // Files go with the action where the server takes them; they are kept as a draft until sent.
        val draftKey = "citizen_action:${request.reference}:${action.wireValue}"
        if (request.actions.supportsAttachments(action)) {
            ActionEvidence(request, action, evidence, draftStore, draftKey)
        }
        val noticeVersion = request.actions.privacyNoticeVersion
        if (noticeVersion.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
                Text(citizenUiText("I agree to the privacy notice ($noticeVersion).", "Sumasang-ayon ako sa privacy notice ($noticeVersion)."), style = MaterialTheme.typography.bodySmall)
            }
        }
        val filled = fields.filter { it.required }.all { (corrections[it.key] ?: it.value).isNotBlank() }
        val needsMessage = action != CitizenRequestActionKind.WITHDRAW && action != CitizenRequestActionKind.ACCEPT_AND_CLOSE &&
            action != CitizenRequestActionKind.CHECK_STATUS && fields.isEmpty()
        val ready = filled && (!needsMessage || message.value.isNotBlank()) && (noticeVersion.isBlank() || consent.value)
        Spacer(Modifier.height(8.dp))
        CitizenFormActionRow {
            CitizenPrimaryButton(
                onClick = {
                    sending.value = true
                    val input = CitizenRequestActionInput(
                        referenceNo = request.reference,
                        requestKind = request.kind,
                        action = action,
                        clientActionId = UUID.randomUUID().toString(),
                        // The version this screen shows, so a change the citizen hasn't seen is refused.
                        rowVersion = request.actions.rowVersion,
                        message = message.value.trim(),
                        privacyNoticeVersion = noticeVersion,
                        privacyConsent = consent.value,
                        corrections = fields.associate { it.key to (corrections[it.key] ?: it.value) },
                        attachments = if (request.actions.supportsAttachments(action)) evidence.value else emptyList()
                    )
                    requests.act(input.copy(clientPayloadHash = input.canonicalPayloadSha256())) { done ->
                        sending.value = false
                        if (done) {
                            chosen.value = null
                            message.value = ""
                            corrections.clear()
                            clearActionEvidenceDraft(draftStore, draftKey)
                            evidence.value = emptyList()
                            requests.reload(request.reference) {}
                        }
                    }
                },
                enabled = ready && !sending.value
            ) {
                CitizenButtonLabel(citizenUiText("Send", "Ipadala"), Icons.AutoMirrored.Filled.Send)
            }
            CitizenOutlinedButton(onClick = { chosen.value = null }, enabled = !sending.value) {
                CitizenButtonLabel(citizenUiText("Cancel", "Kanselahin"), Icons.Filled.Close)
            }
        }
    }
}

/**
 * The action's files, picked within the limits the server gives for it. The draft is tagged with the
 * row version, so files chosen for an older state of the request are not offered again.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ActionEvidence(
    request: CitizenRequest,
    action: CitizenRequestActionKind,
    evidence: MutableState<List<ComplaintEvidence>>,
    draftStore: EvidenceDraftStore,
    draftKey: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val capability = request.actions.attachmentCapability(action) ?: CitizenRequestAttachmentCapability()
    val draftContext = "${action.wireValue}:${request.actions.rowVersion}"
    val requirementKey = remember(draftKey) { mutableStateOf(capability.requirementKey.ifBlank { null }) }
    // With a list of requirements, each file goes under the one the citizen chose, within its limits.
    val requirement = capability.requirements.firstOrNull { it.requirementKey == requirementKey.value }
    val issue = remember(draftKey) { mutableStateOf<String?>(null) }
    LaunchedEffect(draftKey, draftContext) {
        evidence.value = withContext(Dispatchers.IO) { draftStore.read(draftKey, draftContext) }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            val generation = draftStore.generation(draftKey)
            val remainingBytes = (capability.maxTotalSizeBytes - evidence.value.sumOf { it.sizeBytes.coerceAtLeast(0) }).coerceAtLeast(0)
            val underRequirement = evidence.value.filter { it.requirementKey == requirement?.requirementKey }
            val remainingFiles = minOf(
                capability.maxFiles - evidence.value.size, requirement?.let { it.maxFiles - underRequirement.size } ?: capability.maxFiles
            ).coerceAtLeast(0)
            val requirementRemainingBytes = requirement?.maxTotalSizeBytes?.takeIf { it > 0 }
                ?.let { (it - underRequirement.sumOf { file -> file.sizeBytes.coerceAtLeast(0) }).coerceAtLeast(0) } ?: remainingBytes
            citizenEvidenceSelection(
                remainingFiles, uris, remainingBytes, requirementRemainingBytes, capability.maxFiles, false, context,
                requirement?.acceptedMimeTypes?.ifEmpty { null } ?: capability.acceptedMimeTypes,
                requirement?.maxFileSizeBytes?.takeIf { it > 0 } ?: capability.maxFileSizeBytes,
                evidence, requirementKey, capability.requirements.isNotEmpty() || capability.requirementKey.isNotBlank(), issue
            )
            withContext(Dispatchers.IO) { saveActionEvidenceDraft(draftStore, draftKey, draftContext, generation, evidence) }
        }
    }
    if (capability.helperText.isNotBlank()) Text(capability.helperText, style = MaterialTheme.typography.bodySmall)
    if (capability.requirements.isNotEmpty()) {
        Text(capability.requirementLabel.ifBlank { citizenUiText("Which requirement is the file for?", "Para saang requirement ang file?") }, style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            capability.requirements.forEach {
                FilterChip(selected = it == requirement, onClick = { requirementKey.value = it.requirementKey }, label = { Text(it.label) })
            }
        }
    }
    evidence.value.forEach { file ->
        val label = capability.requirements.firstOrNull { it.requirementKey == file.requirementKey }?.label
        Text(listOfNotNull(file.originalName, label).joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
    }
    issue.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CitizenOutlinedButton(
            onClick = { pick.launch((requirement?.acceptedMimeTypes?.ifEmpty { null } ?: capability.acceptedMimeTypes).toTypedArray()) },
            enabled = !capability.requiresRequirementSelection || requirement != null
        ) {
            CitizenButtonLabel(citizenUiText("Add files", "Magdagdag ng file"), Icons.Filled.AttachFile)
        }
        if (evidence.value.isNotEmpty()) {
            CitizenOutlinedButton(onClick = {
                evidence.value = emptyList()
                issue.value = null
                clearActionEvidenceDraft(draftStore, draftKey)
            }) {
                CitizenButtonLabel(citizenUiText("Remove files", "Alisin ang mga file"), Icons.Filled.Close)
            }
        }
    }
}

@Composable
private fun actionLabel(kind: CitizenRequestActionKind): String = when (kind) {
    CitizenRequestActionKind.WITHDRAW -> citizenUiText("Withdraw request", "Bawiin ang kahilingan")
    CitizenRequestActionKind.UPLOAD_REQUIREMENTS -> citizenUiText("Upload requirements", "Mag-upload ng requirements")
    CitizenRequestActionKind.REPLY -> citizenUiText("Reply", "Sumagot")
    CitizenRequestActionKind.ADD_INFORMATION -> citizenUiText("Add information", "Magdagdag ng impormasyon")
    CitizenRequestActionKind.CORRECT_AND_RESUBMIT -> citizenUiText("Correct and resubmit", "Itama at ipasa muli")
    CitizenRequestActionKind.APPEAL -> citizenUiText("Appeal the decision", "Iapela ang desisyon")
    CitizenRequestActionKind.FOLLOW_UP -> citizenUiText("Follow up", "Mag-follow up")
    CitizenRequestActionKind.REOPEN -> citizenUiText("Reopen", "Buksan muli")
    CitizenRequestActionKind.ACCEPT_AND_CLOSE -> citizenUiText("Accept and close", "Tanggapin at isara")
    CitizenRequestActionKind.STILL_UNRESOLVED -> citizenUiText("Still unresolved", "Hindi pa nalulutas")
    CitizenRequestActionKind.CHECK_STATUS -> citizenUiText("Check status", "Tingnan ang status")
}
