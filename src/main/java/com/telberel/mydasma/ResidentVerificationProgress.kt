/*
 * Holds a resident's verification state and completion, plus optional schedule details that
 * default to empty strings and the Asia/Manila timezone.
 */
package com.telberel.mydasma

data class ResidentVerificationProgress(
    val state: String,
    val complete: Boolean,
    val completedAt: String,
    val scheduledDate: String = "",
    val scheduledDateLabel: String = "",
    val session: String = "",
    val sessionLabel: String = "",
    val reviewWindowLabel: String = "",
    val timezone: String = "Asia/Manila",
    val estimateNotice: String = ""
)
