/*
 * Turns an optional JSON object into verification progress, trimming each string, reading schedule
 * fields from a nested object, and giving null when nothing usable is present.
 */
package com.telberel.mydasma

import org.json.JSONObject

fun residentVerificationProgress(json: JSONObject?): ResidentVerificationProgress? {
    if (json == null) return null
    val state = json.optString("state").trim().lowercase()
    val complete = json.optBoolean("complete", false)
    val schedule = json.optJSONObject("schedule")
    // Returns null only when state is blank, complete is false, completed_at is absent and no
    // schedule object exists; for example, {"state":" "} gives null.
    if (state.isBlank() && !complete && !json.has("completed_at") && schedule == null) return null
    // Session is uppercased, and a blank or missing timezone falls back to Asia/Manila.
    return ResidentVerificationProgress(
        state = state,
        complete = complete,
        completedAt = json.optString("completed_at").trim(),
        scheduledDate = schedule?.optString("scheduled_date")?.trim().orEmpty(),
        scheduledDateLabel = schedule?.optString("scheduled_date_label")?.trim().orEmpty(),
        session = schedule?.optString("session")?.trim()?.uppercase().orEmpty(),
        sessionLabel = schedule?.optString("session_label")?.trim().orEmpty(),
        reviewWindowLabel = schedule?.optString("review_window_label")?.trim().orEmpty(),
        timezone = schedule?.optString("timezone")?.trim().orEmpty().ifBlank { "Asia/Manila" },
        estimateNotice = schedule?.optString("estimate_notice")?.trim().orEmpty()
    )
}

fun RegistrationResult.registrationConfirmationMessage(): String = message
