/*
 * Turns a key event from the question field into one of three outcomes by describing the event to
 * citizenQuestionKeyAction, then either letting the event pass, swallowing it, or launching
 * sendQuestion with the captured scope and state holders. The text sent is the question string
 * captured at construction, not read back from questionField.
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

private class AskMyDasmaKeyHandler(
    private val questionField: MutableState<TextFieldValue>,
    private val question: String,
    private val scope: CoroutineScope,
    private val isSending: MutableState<Boolean>,
    private val questionPending: MutableState<Boolean>,
    private val answer: MutableState<String>,
    private val error: MutableState<String>,
    private val answerQuestion: suspend (String) -> String,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Down and up are both passed because an event can be neither; composing is true while an
        // input method still holds uncommitted text.
        val action = citizenQuestionKeyAction(
            enter = event.key == Key.Enter || event.key == Key.NumPadEnter,
            down = event.type == KeyEventType.KeyDown,
            up = event.type == KeyEventType.KeyUp,
            shift = event.isShiftPressed,
            composing = questionField.value.composition != null,
        )
        return when (action) {
            // Returning false lets the text field or another handler process the key.
            CitizenQuestionKeyAction.IGNORE -> false
            CitizenQuestionKeyAction.CONSUME -> true
            // Sending also consumes the key event
            CitizenQuestionKeyAction.SEND -> {
                sendQuestion(question, scope, isSending, questionPending, answer, error, answerQuestion)
                true
            }
        }
    }
}
