package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a question through [answerQuestion]. The question stays pending until an answer arrives,
 * so a failed send can be tried again with the same text.
 */
internal fun sendQuestion(
    question: String,
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    questionPending: MutableState<Boolean>,
    answer: MutableState<String>,
    error: MutableState<String>,
    answerQuestion: suspend (String) -> String,
) {
    // The Enter key bypasses the button's enabled state, so the rules are checked here too.
    if (!canSendCitizenQuestion(question, isSending.value, 600)) return
    isSending.value = true
    questionPending.value = true
    answer.value = ""
    error.value = ""
    scope.launch {
        try {
            answer.value = answerQuestion(question.trim())
            questionPending.value = false
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            error.value = failure.message?.take(1000) ?: "The assistant could not respond. Try again."
        } finally {
            isSending.value = false
        }
    }
}

/** Sends a question to the citizen assistant; the sheet's state holders show its progress. */
internal fun sendQuestion(
    question: String,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    response: MutableState<CitizenAiAnswer?>,
    error: MutableState<String?>,
    api: ApiClient,
    accessToken: String,
) {
    if (!canSendCitizenQuestion(question, sending.value, 600)) return
    // An older answer never stays beside a newer question's error.
    sending.value = true
    response.value = null
    error.value = null
    coroutineScope.launch {
        try {
            response.value = api.citizenAiAssistant(question, accessToken)
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            error.value = failure.message?.take(1000) ?: "The assistant could not respond. Tap Ask when ready to retry."
        } finally {
            sending.value = false
        }
    }
}
