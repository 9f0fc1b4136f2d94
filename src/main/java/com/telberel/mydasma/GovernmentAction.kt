package com.telberel.mydasma

/**
 * One published government action. id is what paged feeds de-duplicate on; the trailing text
 * fields default to empty strings when omitted.
 */
data class GovernmentAction(
    val title: String,
    val status: String,
    val publicUpdate: String,
    val id: Long = 0,
    val barangayName: String = "",
    val updatedAt: String = "",
)
