/*
 * Carries a CSM response's overall rating and submission time, both with defaults.
 */
package com.telberel.mydasma

data class DocumentCsmResponse(
    val overallRating: Int = 0,
    val submittedAt: String = ""
)
