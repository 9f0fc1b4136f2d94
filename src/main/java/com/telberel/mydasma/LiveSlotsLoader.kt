/*
 * Lets loadLiveSlots be passed where a plain () -> Unit callback is expected. It forwards its
 * fourteen constructor values unchanged. activeAction, errorMessage, successMessage and
 * rescheduleChoiceKey are all MutableState<String?>, so the compiler would not catch two of them
 * swapped in either list.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the function type lets callers run an instance like a lambda, as loader().
 */
internal class LiveSlotsLoader(
    private val scope: CoroutineScope,
    private val activeAction: MutableState<String?>,
    private val selectedSession: MutableState<DocumentAppointmentSession?>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val loadingSlots: MutableState<Boolean>,
    private val context: Context,
    private val gateway: DocumentClearanceGateway,
    private val service: ServiceDetails,
    private val requestReference: String,
    private val resolvedServiceCode: MutableState<String>,
    private val serviceName: String,
    private val availability: MutableState<DocumentAppointmentAvailability?>,
    private val rescheduleChoiceKey: MutableState<String?>
) : () -> Unit {
    /**
     * The state holders are passed as objects, not as their current values. For the override to
     * compile, loadLiveSlots must return Unit.
     */
    override fun invoke() = loadLiveSlots(
        scope,
        activeAction,
        selectedSession,
        errorMessage,
        successMessage,
        loadingSlots,
        context,
        gateway,
        service,
        requestReference,
        resolvedServiceCode,
        serviceName,
        availability,
        rescheduleChoiceKey
    )
}
