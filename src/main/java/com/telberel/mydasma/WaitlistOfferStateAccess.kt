package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.UUID

// The waitlist offer card's state, written from the accept and decline actions.

/** The id an answer to the offer is sent under; kept until it succeeds, so a retry is recognised. */
internal fun waitlistOfferActionId(actionId: MutableState<String>): String =
    actionId.value.ifBlank { UUID.randomUUID().toString().also { actionId.value = it } }

internal fun setWaitlistOfferActionId(actionId: MutableState<String>, value: String) {
    actionId.value = value
}

internal fun setWaitlistOfferMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

internal fun setWaitlistOfferError(error: MutableState<String?>, value: String?) {
    error.value = value ?: "The waitlist answer could not be saved. Please try again."
}

internal fun setWaitlistOfferSubmitting(submitting: MutableState<Boolean>, value: Boolean) {
    submitting.value = value
}
