/*
 * Turns a destination string into a call to citizenAppOpenResidentPortal, together with the held
 * Context and the portalOpening and portalIssue states.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenResidentPortalAction(
    private val context: Context,
    private val portalOpening: MutableState<Boolean>,
    private val portalIssue: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(destination: String) = citizenAppOpenResidentPortal(
        context,
        portalOpening,
        portalIssue,
        destination,
    )
}
