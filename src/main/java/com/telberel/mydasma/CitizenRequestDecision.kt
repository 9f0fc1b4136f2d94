/*
 * Holds the outcome of a citizen request and any appeal against it, with every field defaulting to
 * an empty string or false so partial decisions still build.
 */
package com.telberel.mydasma

data class CitizenRequestDecision(
    val code: String = "",
    val label: String = "",
    val decisionNo: String = "",
    val reason: String = "",
    val legalBasis: String = "",
    val authority: String = "",
    val decidedAt: String = "",
    val canAppeal: Boolean = false,
    val appealDueAt: String = "",
    val appealInstructions: String = "",
    val appealContact: String = "",
    val appealNo: String = "",
    val appealStatus: String = "",
    val appealResolution: String = "",
    val appealResolutionBasis: String = "",
)
