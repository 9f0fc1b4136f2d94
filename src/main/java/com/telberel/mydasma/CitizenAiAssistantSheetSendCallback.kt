/*
 * Wraps sendQuestion in a no-argument lambda for click-style callbacks. The question string is
 * captured when the lambda is built. Results reach the caller through the shared MutableState
 * holders.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private fun sendQuestionCallback(
    question: String,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    response: MutableState<CitizenAiAnswer?>,
    error: MutableState<String?>,
    api: ApiClient,
    accessToken: String,
): () -> Unit = {
    sendQuestion(
        question = question,
        coroutineScope = coroutineScope,
        sending = sending,
        response = response,
        error = error,
        api = api,
        accessToken = accessToken,
    )
}
