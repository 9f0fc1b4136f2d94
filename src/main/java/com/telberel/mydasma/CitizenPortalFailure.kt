package com.telberel.mydasma

/**
 * A main-page failure of the portal window. submissionMayHaveCompleted is set when a form post was
 * seen before the failure, so the citizen is told to check the request before sending it again.
 */
internal data class CitizenPortalFailure(
    val kind: CitizenPortalFailureKind,
    val submissionMayHaveCompleted: Boolean = false,
)
