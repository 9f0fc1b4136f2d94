package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the sessions a filed request can book its pickup in. A session chosen before the reload
 * stays chosen only while it can still be booked.
 */
internal fun deferredBookingLoadSlots(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    service: ServiceDetails,
    context: Context,
    gateway: DocumentClearanceGateway,
    requestReference: String,
    serviceName: String,
    availability: MutableState<DocumentAppointmentAvailability?>,
    bookingChoiceKey: MutableState<String?>,
    selected: MutableState<DocumentAppointmentSession?>,
) {
    loading.value = true
    scope.launch {
        try {
            val code = resolveDocumentServiceCode(gateway, service, serviceName)
            if (code.isBlank()) {
                error.value = context.getString(R.string.document_service_code_missing)
                return@launch
            }
            val loaded = gateway.loadAvailability(service.barangay, code, requestReference)
            availability.value = loaded
            selected.value = loaded.sessions.firstOrNull { it.key == bookingChoiceKey.value && it.isBookable() }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message ?: context.getString(R.string.document_slots_unavailable)
        } finally {
            loading.value = false
        }
    }
}
