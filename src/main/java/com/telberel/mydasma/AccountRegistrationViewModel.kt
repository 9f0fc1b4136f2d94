/*
 * Runs registration through a coordinator on viewModelScope, whose coroutines are cancelled when
 * the view model is cleared. A cancelled attempt returns the state to Idle, so a later submit can
 * proceed. Each method forwards directly to the coordinator.
 */
package com.telberel.mydasma

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow

/** Keeps the registration submission alive across configuration changes. */
internal class AccountRegistrationViewModel : ViewModel() {
    private val coordinator = AccountRegistrationCoordinator<RegistrationResult>(viewModelScope)
    val state: StateFlow<AccountRegistrationSubmissionState<RegistrationResult>> = coordinator.state

    fun submit(request: suspend () -> RegistrationResult): Boolean = coordinator.submit(request)

    fun applySuccess(attemptId: Long, apply: (RegistrationResult) -> Unit): Boolean =
        coordinator.applySuccess(attemptId, apply)

    fun consume(attemptId: Long): Boolean = coordinator.consume(attemptId)
}
