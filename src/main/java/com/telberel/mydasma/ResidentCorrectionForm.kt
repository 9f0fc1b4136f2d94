/*
 * Builds a correction form from the enrollment task's requested fields. Each non-photo field
 * becomes a single-line input seeded with the value the task holds now, and any photo field turns
 * on a live camera capture instead. On submit it checks required fields and the photo on the
 * phone. It then hands the task id, trimmed values, photo, consent basis and capture time to the
 * caller. The caller reports back through a callback that re-enables the button.
 */
package com.telberel.mydasma

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant

/**
 * A correction asks only for the fields the barangay named, filled with what it holds now; a new
 * live photo is asked for only when the photo is one of them.
 */
@Composable
internal fun ResidentCorrectionForm(
    task: ResidentEnrollmentTask,
    onSubmitCorrection: (Long, Map<String, String>, Uri?, String?, String?, (Boolean) -> Unit) -> Unit
) {
    // Photo-type fields never become text inputs; they only decide whether the camera capture
    // appears below the text fields.
    val textFields = task.requestedFields.filter { it.inputType != "photo" }
    val photoRequested = task.requestedFields.any { it.inputType == "photo" }
    // The map is keyed on the task id and the correction time, so a new correction request or
    // another task reseeds every field from currentValues; a field with no current value starts
    // empty.
    val values = remember(task.id, task.correctionRequestedAt) {
        textFields.associate { it.key to mutableStateOf(task.currentValues[it.key].orEmpty()) }
    }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val capturedAt = remember { mutableStateOf<String?>(null) }
    val consentBasis = remember { mutableStateOf("Self consent") }
    val submitting = remember { mutableStateOf(false) }
    val issues = remember { mutableStateOf(emptyList<String>()) }

    Text(citizenFormLabel("Corrections requested"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    if (task.correctionNote.isNotBlank()) Text(task.correctionNote, style = MaterialTheme.typography.bodyMedium)
    textFields.forEach { field ->
        val state = values.getValue(field.key)
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it },
            label = { Text(citizenFormLabel(field.label) + if (field.required) " *" else "") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
    if (photoRequested) {
        // The capture time is stamped when the capture callback fires, as an ISO-8601 instant
        // string, and is sent as is.
        ResidentPhotoCapture("Resident live photo", house = false, photoUri) { capturedAt.value = Instant.now().toString() }
    }
    ResidentMissingFields(issues.value)
    // Each tap replaces the old issue list. For example, a required field holding only spaces
    // counts as blank and yields "Complete <label>.", so nothing is sent. Once sent, the button
    // stays disabled until the callback runs, whatever Boolean it gets. The consent basis goes out
    // only when a photo was taken, otherwise null.
    CitizenPrimaryButton(enabled = !submitting.value, onClick = {
        issues.value = textFields.filter { it.required && values.getValue(it.key).value.isBlank() }.map { "Complete ${it.label}." } +
            listOfNotNull("Take the resident's live photo with Camera.".takeIf { photoRequested && photoUri.value == null })
        if (issues.value.isNotEmpty()) return@CitizenPrimaryButton
        submitting.value = true
        onSubmitCorrection(
            task.id, values.mapValues { it.value.value.trim() }, photoUri.value,
            consentBasis.value.takeIf { photoUri.value != null }, capturedAt.value
        ) { submitting.value = false }
    }) { CitizenButtonLabel(citizenUiText("Send corrections", "Ipadala ang pagwawasto"), Icons.Filled.Send) }
}
