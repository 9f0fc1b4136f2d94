/*
 * Lists the three Enter key outcomes: ignore, send or consume.
 */
package com.telberel.mydasma

internal enum class CitizenQuestionKeyAction { IGNORE, SEND, CONSUME }
