package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the reschedule choice and loads the live sessions for it. A session chosen before the
 * reload stays chosen only while it can still be booked.
 */
internal fun loadLiveSlots(
    scope: CoroutineScope,
    activeAction: MutableState<String?>,
    selectedSession: MutableState<DocumentAppointmentSession?>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    loadingSlots: MutableState<Boolean>,
    context: Context,
    gateway: DocumentClearanceGateway,
    service: ServiceDetails,
    requestReference: String,
    resolvedServiceCode: MutableState<String>,
    serviceName: String,
    availability: MutableState<DocumentAppointmentAvailability?>,
    rescheduleChoiceKey: MutableState<String?>,
) {
    activeAction.value = "reschedule"
    errorMessage.value = null
    successMessage.value = null
    loadingSlots.value = true
    scope.launch {
        try {
            val code = resolvedServiceCode.value.ifBlank { resolveDocumentServiceCode(gateway, service, serviceName) }
            resolvedServiceCode.value = code
            if (code.isBlank()) {
                errorMessage.value = context.getString(R.string.document_service_code_missing)
                return@launch
            }
            val loaded = gateway.loadAvailability(service.barangay, code, requestReference)
            availability.value = loaded
            selectedSession.value = loaded.sessions.firstOrNull { it.key == rescheduleChoiceKey.value && it.isBookable() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorMessage.value = error.message ?: context.getString(R.string.document_slots_unavailable)
        } finally {
            loadingSlots.value = false
        }
    }
}
