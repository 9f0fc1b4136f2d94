/*
 * Keeps citizen authentication requests in a ViewModel by forwarding submit, applySuccess and
 * consume to a coordinator built on viewModelScope. Callers submit a suspending request and then
 * use the attempt id from state to apply or consume its result, and each Boolean comes straight
 * from the coordinator.
 */
package com.telberel.mydasma

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow

internal class CitizenAuthRequestViewModel : ViewModel() {
    private val coordinator = AccountRegistrationCoordinator<CitizenAuthResult>(viewModelScope)

    val state: StateFlow<AccountRegistrationSubmissionState<CitizenAuthResult>> = coordinator.state

    fun submit(
        request: suspend () -> CitizenAuthResult
    ): Boolean = coordinator.submit(request)

    fun applySuccess(attemptId: Long, apply: (CitizenAuthResult) -> Unit): Boolean =
        coordinator.applySuccess(attemptId, apply)

    fun consume(attemptId: Long): Boolean = coordinator.consume(attemptId)
}
