/*
 * Turns wizard form state into ordered lists of user-facing messages, where an empty list means
 * the step can pass. The step checks read plain strings and flags that the caller has already
 * worked out, and they keep no state. Photo freshness applies a 30-minute window with 5 minutes of
 * tolerance for future timestamps. Resume clamps a saved step to the farthest step the readiness
 * flags allow.
 */
package com.telberel.mydasma

import java.time.Duration
import java.time.Instant

fun residentIdentityStepIssues(
    firstName: String,
    lastName: String,
    birthDate: String,
    age: Int?,
    sex: String,
    civilStatus: String,
    sensitiveDetailsReady: Boolean
): List<String> = buildList {
    if (firstName.isBlank()) add("Enter your first name.")
    if (lastName.isBlank()) add("Enter your last name.")
    // The regex checks only the shape, so "2024-13-45" passes and the age range has to catch bad
    // dates. A null age fails because null is never in 0..120.
    if (!birthDate.matches(Regex("""\d{4}-\d{2}-\d{2}""")) || age !in 0..120) add("Choose a valid birth date.")
    if (sex.isBlank()) add("Choose your sex for the official record.")
    if (civilStatus.isBlank()) add("Choose your civil status.")
    if (!sensitiveDetailsReady) add("Confirm the optional self-identification consent, or choose Not collected.")
}

fun residentHomeStepIssues(
    householdMode: String,
    barangaySelected: Boolean,
    householdSelected: Boolean,
    relationshipSelected: Boolean,
    localitySelected: Boolean,
    housePhotoPresent: Boolean,
    validatedPinReady: Boolean,
    membershipDateValid: Boolean,
    addressNoteValid: Boolean
): List<String> = buildList {
    if (!barangaySelected) add("Choose your barangay.")
    // A blank or unknown mode reports only this message, plus the barangay one, and skips every
    // mode-specific check.
    if (householdMode !in setOf("create_new", "link_existing")) {
        add("Choose whether to join a registered household or register a new household.")
    } else {
        if (householdMode == "link_existing") {
            if (!householdSelected) add("Search for and choose your Head of Family.")
            if (!relationshipSelected) add("Choose your relationship to the Head of Family.")
        } else {
            if (!localitySelected) add("Choose your subdivision, purok or area from the barangay list.")
            if (!housePhotoPresent) add("Add a clear photo of the house exterior.")
            if (!validatedPinReady) {
                add("Place your house on the map, wait for the boundary check, then confirm the pin.")
            }
            if (!addressNoteValid) add("Complete the address follow-up note, or clear the optional note.")
        }
        // This check sits outside the mode branch, so it applies to both joining and creating a
        // household.
        if (!membershipDateValid) add("Choose a valid date when you joined the household.")
    }
}

internal fun residentPhotoFreshness(capturedAt: String, now: Instant): ResidentPhotoFreshness {
    val capture = runCatching { Instant.parse(capturedAt) }.getOrNull()
        ?: return ResidentPhotoFreshness(false, 0)
    val elapsedMs = Duration.between(capture, now).toMillis()
    // A capture up to 5 minutes in the future is tolerated, which allows for clock skew; anything
    // later is treated as stale.
    if (elapsedMs < -5L * 60L * 1000L) return ResidentPhotoFreshness(false, 0)
    // A photo stays fresh for 30 minutes after capture.
    val remainingMs = 30L * 60L * 1000L - elapsedMs
    if (remainingMs <= 0L) return ResidentPhotoFreshness(false, 0)
    // Minutes round up, so 28 min 59 s remaining shows as 29. A capture 2 minutes in the future
    // leaves 32 minutes, which the cap cuts to 30.
    val remainingMinutes = ((remainingMs.coerceAtMost(30L * 60L * 1000L)) + 59_999L)
        .div(60_000L)
        .toInt()
    return ResidentPhotoFreshness(true, remainingMinutes)
}

/**
 * For example, saved step 3 with identity ready but home not resumes at 2. A saved 0 becomes 1.
 */
fun residentDraftResumeStep(savedStep: Int, identityReady: Boolean, homeReady: Boolean): Int {
    val farthestAvailable = when {
        !identityReady -> 1
        !homeReady -> 2
        else -> 3
    }
    return savedStep.coerceIn(1, farthestAvailable)
}

/** Drafts may autosave before a household mode has been chosen. */
fun residentDraftAutosaveReady(householdMode: String): Boolean =
    householdMode in setOf("", "create_new", "link_existing")
