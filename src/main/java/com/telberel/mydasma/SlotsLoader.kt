/*
 * Packages the booking-slot dependencies and state holders so deferredBookingLoadSlots can be
 * called through a plain () -> Unit, with no arguments, at the moment slots are needed.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles state holders into a no-argument callback for deferredBookingLoadSlots.
 */
internal class SlotsLoader(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val service: ServiceDetails,
    private val context: Context,
    private val gateway: DocumentClearanceGateway,
    private val requestReference: String,
    private val serviceName: String,
    private val availability: MutableState<DocumentAppointmentAvailability?>,
    private val bookingChoiceKey: MutableState<String?>,
    private val selected: MutableState<DocumentAppointmentSession?>
) : () -> Unit {
    /**
     * All eleven values are passed by position in declaration order. error and bookingChoiceKey
     * are both MutableState<String?>, so swapping them would still compile.
     */
    override fun invoke() = deferredBookingLoadSlots(
        scope,
        loading,
        error,
        service,
        context,
        gateway,
        requestReference,
        serviceName,
        availability,
        bookingChoiceKey,
        selected
    )
}
