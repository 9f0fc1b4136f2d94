/*
 * An Exception that carries the user-facing message plus the flags call reads from a failed reply.
 */
package com.telberel.mydasma

internal class ApiFailure(
    message: String,
    val statusCode: Int? = null,
    val shouldRefreshSession: Boolean = false,
    val authoritativeRejection: Boolean = false,
    val code: String = "",
    val purgeLocalWork: Boolean = false,
    val residentDraft: ResidentEnrollmentDraftState? = null
) : Exception(message)
