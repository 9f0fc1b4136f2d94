/*
 * Captures a question with its scope, state holders and answering function as a no-argument
 * callable; each call forwards them to sendQuestion, so repeated calls resend the same text.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class SendQuestionAction(
    private val question: String,
    private val scope: CoroutineScope,
    private val isSending: MutableState<Boolean>,
    private val questionPending: MutableState<Boolean>,
    private val answer: MutableState<String>,
    private val error: MutableState<String>,
    private val answerQuestion: suspend (String) -> String,
) : () -> Unit {
    override fun invoke() = sendQuestion(question, scope, isSending, questionPending, answer, error, answerQuestion)
}
