/*
 * Builds the cards where the citizen answers back on a request. A service request can get an
 * update form, a complaint can get resolution feedback, and a finished service request can be
 * rated or show its rating. Each form keeps its own remembered state, keyed on the request
 * reference, and sends through a gateway call. The gateway's completion callback clears the
 * sending flag in every case. Whether each card appears is decided only from fields of the
 * request, such as the service's permission flags, the complaint's feedback fields and the
 * workflow outcome.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The cards after the office's part: service request updates the request allows, the complaint's
 * resolution feedback while it is due, and the rating of a finished service request.
 */
@Composable
internal fun CitizenRequestFollowUpCards(request: CitizenRequest, requests: CitizenRequestsGateway) {
    // Update and feedback cards are tried for whichever details exist, and each decides internally
    // whether to draw anything.
    request.serviceDetails?.let { ServiceUpdateCard(request.reference, it, requests) }
    request.complaintDetails?.let { FeedbackCard(request.reference, it, requests) }
    // Everything below concerns rating, which only service requests have.
    val service = request.serviceDetails ?: return
    // A stored rating wins. The rating form appears only when there is no rating and the workflow
    // reports the outcome "completed" for the current status.
    if (service.csmResponse != null) {
        DetailCard(citizenUiText("Your rating", "Iyong rating")) {
            Text(citizenUiText("You rated this service ${service.csmResponse.overallRating} of 5.", "Binigyan mo ang serbisyong ito ng ${service.csmResponse.overallRating} sa 5."))
        }
    } else if (request.workflow.presentation(request.status).outcome == "completed") {
        RatingCard(request.reference, requests)
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ServiceUpdateCard(reference: String, service: ServiceDetails, requests: CitizenRequestsGateway) {
    // Pairs of server action key and chip label, kept only where the service allows that action,
    // in a fixed order: information, confirm, dispute, cancel.
    val updates = listOfNotNull(
        ("provide_information" to citizenUiText("Send more information", "Magpadala ng dagdag na impormasyon")).takeIf { service.canProvideInformation },
        ("confirm_completed" to citizenUiText("Confirm completed", "Kumpirmahing tapos na")).takeIf { service.canConfirmCompleted },
        ("dispute" to citizenUiText("Dispute the result", "Tutulan ang resulta")).takeIf { service.canDispute },
        ("cancel" to citizenUiText("Cancel request", "Kanselahin ang kahilingan")).takeIf { service.canCancel },
    )
    // With no allowed action, no card is drawn at all.
    if (updates.isEmpty()) return
    // Choice, note and sending flag are keyed on the reference, so they start fresh for another
    // request.
    val chosen = remember(reference) { mutableStateOf<String?>(null) }
    val message = remember(reference) { mutableStateOf("") }
    val sending = remember(reference) { mutableStateOf(false) }
    DetailCard(citizenUiText("Update your request", "I-update ang iyong kahilingan")) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            updates.forEach { (action, label) ->
                FilterChip(selected = chosen.value == action, onClick = { chosen.value = action }, label = { Text(label) })
            }
        }
        // Until a chip is chosen, the card shows only the chips. Switching chips keeps any note
        // already typed.
        val action = chosen.value ?: return@DetailCard
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it.take(2_000) },
            label = { Text(citizenUiText("Note for the office", "Tala para sa opisina")) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        CitizenPrimaryButton(
            onClick = {
                sending.value = true
                requests.saveServiceUpdate(reference, action, message.value.trim()) { done ->
                    sending.value = false
                    // Only a successful send clears the choice and note. After a failure, both
                    // stay so the citizen can send again.
                    if (done) {
                        chosen.value = null
                        message.value = ""
                    }
                }
            },
            enabled = !sending.value && (action == "confirm_completed" || message.value.isNotBlank())
        ) {
            CitizenButtonLabel(citizenUiText("Send update", "Ipadala ang update"), Icons.AutoMirrored.Filled.Send)
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun FeedbackCard(reference: String, complaint: ComplaintDetails, requests: CitizenRequestsGateway) {
    // Once a response type is recorded, the form is replaced by the recorded answer.
    if (complaint.feedbackResponseType.isNotBlank()) {
        DetailCard(citizenUiText("Your feedback", "Iyong feedback")) {
            Text(feedbackLabel(complaint.feedbackResponseType))
        }
        return
    }
    // With no answer and no due date, nothing is shown.
    if (complaint.feedbackDueAt.isBlank()) return
    val response = remember(reference) { mutableStateOf("") }
    val message = remember(reference) { mutableStateOf("") }
    val sending = remember(reference) { mutableStateOf(false) }
    DetailCard(citizenUiText("Was your complaint resolved?", "Nalutas ba ang iyong reklamo?")) {
        Text(citizenUiText("Tell us by ${complaint.feedbackDueAt}.", "Sabihin sa amin bago ang ${complaint.feedbackDueAt}."), style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two response keys sent to the server, with labels taken from feedbackLabel.
            listOf("satisfied", "not_satisfied").forEach { type ->
                FilterChip(selected = response.value == type, onClick = { response.value = type }, label = { Text(feedbackLabel(type)) })
            }
        }
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it.take(2_000) },
            label = { Text(citizenUiText("Comments", "Mga komento")) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // A response choice is required and comments are optional. The choice and text are not
        // cleared after sending.
        CitizenPrimaryButton(
            onClick = {
                sending.value = true
                requests.sendFeedback(reference, response.value, message.value.trim()) { sending.value = false }
            },
            enabled = !sending.value && response.value.isNotBlank()
        ) {
            CitizenButtonLabel(citizenUiText("Send feedback", "Ipadala ang feedback"), Icons.AutoMirrored.Filled.Send)
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun RatingCard(reference: String, requests: CitizenRequestsGateway) {
    // Zero stands for "no stars chosen", which keeps the submit button disabled.
    val rating = remember(reference) { mutableStateOf(0) }
    val comment = remember(reference) { mutableStateOf("") }
    val sending = remember(reference) { mutableStateOf(false) }
    DetailCard(citizenUiText("Rate this service", "I-rate ang serbisyong ito")) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (1..5).forEach { stars ->
                FilterChip(selected = rating.value == stars, onClick = { rating.value = stars }, label = { Text("$stars ★") })
            }
        }
        OutlinedTextField(
            value = comment.value,
            onValueChange = { comment.value = it.take(1_000) },
            label = { Text(citizenUiText("Comment (optional)", "Komento (opsyonal)")) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only for a chosen 1 to 5 rating while no send is running. The flag is cleared
        // when the gateway reports back.
        CitizenPrimaryButton(
            onClick = {
                sending.value = true
                requests.rate(reference, rating.value, comment.value.trim()) { sending.value = false }
            },
            enabled = !sending.value && rating.value in 1..5
        ) {
            CitizenButtonLabel(citizenUiText("Submit rating", "Ipadala ang rating"), Icons.Filled.Star)
        }
    }
}

/**
 * Any response type other than the two known keys is shown as the raw string.
 */
@Composable
private fun feedbackLabel(type: String): String = when (type) {
    "satisfied" -> citizenUiText("Resolved, I am satisfied", "Nalutas, kuntento ako")
    "not_satisfied" -> citizenUiText("Not resolved", "Hindi nalutas")
    else -> type
}
