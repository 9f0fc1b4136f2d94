/*
 * Registration lifecycle: Idle, then Submitting, then Succeeded or Failed. Every state except Idle
 * carries the attempt id it belongs to.
 */
package com.telberel.mydasma

internal sealed interface AccountRegistrationSubmissionState<out T> {
    data object Idle : AccountRegistrationSubmissionState<Nothing>
    data class Submitting(val attemptId: Long) : AccountRegistrationSubmissionState<Nothing>
    data class Succeeded<T>(val attemptId: Long, val result: T) : AccountRegistrationSubmissionState<T>
    data class Failed(val attemptId: Long, val message: String) : AccountRegistrationSubmissionState<Nothing>
}
