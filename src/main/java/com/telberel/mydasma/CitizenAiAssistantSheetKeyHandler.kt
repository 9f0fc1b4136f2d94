/*
 * Decides whether a key event in the question field counts as handled. The event is reduced to
 * flags, and citizenQuestionKeyAction picks one of three outcomes. Only the send outcome calls
 * sendQuestion, which shares the sending, response and error states with the sheet.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

// Maps Enter / NumPadEnter events in the question field to ignore, consume or send.
private fun handleQuestionKeyEvent(
    event: KeyEvent,
    questionField: MutableState<TextFieldValue>,
    question: String,
    coroutineScope: CoroutineScope,
    sending: MutableState<Boolean>,
    response: MutableState<CitizenAiAnswer?>,
    error: MutableState<String?>,
    api: ApiClient,
    accessToken: String,
): Boolean {
    // The flags are Enter or NumPadEnter, press or release phase, Shift, and whether the field's
    // text still holds an active IME composition range.
    return when (
        citizenQuestionKeyAction(
            enter = event.key == Key.Enter || event.key == Key.NumPadEnter,
            down = event.type == KeyEventType.KeyDown,
            up = event.type == KeyEventType.KeyUp,
            shift = event.isShiftPressed,
            composing = questionField.value.composition != null,
        )
    ) {
        // Returning false leaves the event unconsumed, so the text field still gets its normal key
        // handling.
        CitizenQuestionKeyAction.IGNORE -> false
        // Returning true swallows the event without sending anything.
        CitizenQuestionKeyAction.CONSUME -> true
        CitizenQuestionKeyAction.SEND -> {
            // The question comes from the separate string parameter, not from questionField, so
            // the caller must pass the current text.
            sendQuestion(
                question = question,
                coroutineScope = coroutineScope,
                sending = sending,
                response = response,
                error = error,
                api = api,
                accessToken = accessToken,
            )
            // The event is consumed after sending, so the field does not also apply the same key.
            true
        }
    }
}
