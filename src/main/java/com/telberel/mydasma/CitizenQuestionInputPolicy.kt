/*
 * Decides whether a question may be sent and what an Enter key event does.
 */
package com.telberel.mydasma

internal fun canSendCitizenQuestion(question: String, busy: Boolean, maximum: Int): Boolean {
    val trimmed = question.trim()
    // Trimmed length counts, so " ab " fails a minimum of 3.
    return !busy &&
        trimmed.length in 3..maximum &&
        question.none { it == '\u0000' }
}

internal fun citizenQuestionKeyAction(
    enter: Boolean,
    down: Boolean,
    up: Boolean,
    shift: Boolean,
    composing: Boolean,
): CitizenQuestionKeyAction = when {
    // Shift or composition always ignores Enter, so it never sends.
    !enter || shift || composing -> CitizenQuestionKeyAction.IGNORE
    down -> CitizenQuestionKeyAction.SEND
    up -> CitizenQuestionKeyAction.CONSUME
    else -> CitizenQuestionKeyAction.IGNORE
}
