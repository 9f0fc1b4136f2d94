package com.telberel.mydasma

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.json.JSONObject

internal val LARGE_UPLOAD_API_ACTIONS = setOf(
    "resident_enrollment_submit",
    "resident_enrollment_resubmit",
    "create_document_service_request",
    "update_service_request",
    "create_complaint",
    "citizen_request_action"
)

internal fun apiActionUsesLargeUploadClient(action: String): Boolean {
    // Matching ignores case and surrounding spaces, so " Create_Complaint " selects the large
    // upload client.
    return action.trim().lowercase(Locale.ROOT) in LARGE_UPLOAD_API_ACTIONS
}

internal fun Dashboard.residentRequestAccess(): ResidentRequestAccess {
    val stage = profileSetup.stage.trim().lowercase(Locale.ROOT)
    // Email verification is checked before the stage, so an unverified account gets VERIFY_EMAIL
    // even when its stage is "approved".
    if (account?.emailVerified != true) return ResidentRequestAccess.VERIFY_EMAIL
    return when {
        stage == "approved" && profileSetup.canSubmitRequests -> ResidentRequestAccess.READY
        stage == "complete_profile" -> ResidentRequestAccess.COMPLETE_PROFILE
        stage == "update_needed" -> ResidentRequestAccess.UPDATE_PROFILE
        stage == "temporarily_unavailable" -> ResidentRequestAccess.TEMPORARILY_UNAVAILABLE
        // Must stay below the READY branch: an approved stage without canSubmitRequests lands
        // here.
        stage == "approved" -> ResidentRequestAccess.APPROVED_BUT_UNAVAILABLE
        else -> ResidentRequestAccess.PENDING_APPROVAL
    }
}

internal fun Dashboard.canStartResidentRequests(): Boolean =
    residentRequestAccess() == ResidentRequestAccess.READY

internal fun residentProfileEditorMode(
    setup: ResidentProfileSetup,
    task: ResidentEnrollmentTask?
): ResidentProfileEditorMode = when {
    setup.stage == "complete_profile" -> ResidentProfileEditorMode.FULL_PROFILE
    // Must come before the general "update_needed" branch, which would otherwise claim every
    // update case as FULL_PROFILE.
    setup.stage == "update_needed" &&
        task?.status?.trim()?.equals("Needs Citizen Resubmission", ignoreCase = true) == true ->
        ResidentProfileEditorMode.SELECTIVE_CORRECTION
    setup.stage == "update_needed" -> ResidentProfileEditorMode.FULL_PROFILE
    else -> ResidentProfileEditorMode.STATUS_ONLY
}

// Fields are joined with the ASCII unit separator so that values cannot run into each other.
internal fun ResidentEnrollmentIdentity.precheckIdentityKey(): String = listOf(
    firstName,
    middleName,
    lastName,
    suffix,
    birthDate,
    sex,
    civilStatus,
    barangay,
    registeredLocality,
    addressLine,
    street,
    householdMode,
    householdSelectionToken,
    relationshipToHead,
    blkLot,
    landmark,
    occupation,
    email,
    educationLevel,
    voterStatus,
    sexualOrientation,
    sensitiveDemographicsCollectionSource,
    sensitiveDemographicsReference,
    privacyLevel,
    membershipEffectiveDate,
    membershipReference,
    membershipReason,
    citizenNotes,
    classificationClaimsJson,
    populationAssessmentsJson,
    residencyValidationMethod,
    residencyValidationReference,
    requestResidencyValidation.toString(),
    locationLatitude,
    locationLongitude,
    locationAccuracyMeters,
    locationSource,
    locationZoom,
    locationConfirmed.toString(),
    locationChanged.toString(),
    locationValidationToken,
    manualAddressAttestationReason
).joinToString("\u001f") { it.trim() }

// Returns null when the paging metadata is missing or inconsistent with the loaded rows.
internal fun publicRecordPageInfo(json: JSONObject?, loadedCount: Int): PublicRecordPageInfo? {
    if (json == null ||
        !json.has("total_items") ||
        !json.has("shown_items") ||
        !json.has("has_more") ||
        !json.has("page_size")
    ) {
        return null
    }
    val totalItems = json.optLong("total_items", -1L)
    val shownItems = json.optInt("shown_items", -1)
    val pageSize = json.optInt("page_size", -1)
    val hasMore = json.optBoolean("has_more")
    val nextCursor = json.optString("next_cursor")
    // shown_items must equal the rows actually loaded, and total_items can never be below it.
    if (totalItems < 0L || shownItems != loadedCount || totalItems < shownItems) return null
    if (pageSize < 1 || shownItems > pageSize || nextCursor.length > 1024) return null
    // With a next_cursor key, has_more must match a non-blank cursor. Without one, it must follow
    // the counts: total 40 with 20 shown requires has_more true.
    if (json.has("next_cursor")) {
        if (hasMore != nextCursor.isNotBlank()) return null
    } else if (hasMore != (totalItems > shownItems)) {
        return null
    }
    return PublicRecordPageInfo(totalItems, shownItems, hasMore, pageSize, nextCursor)
}

internal fun Dashboard.appearanceOrNull(): Appearance? =
    brandTheme?.takeIf { themeRevision > 0 }?.let { Appearance(it, themeRevision) }

internal fun invalidApiResponseSuggestsSessionRefresh(statusCode: Int, raw: String): Boolean {
    if (statusCode == 401 || statusCode == 403) return true
    // 401 and 403 always suggest a refresh. Any other status outside 200..399 never does.
    if (statusCode !in 200..399) return false
    // Only the first 32,000 characters are scanned. An HTML page and a sign-in or session phrase
    // must both appear, as with a 200 login page returned in place of JSON.
    val sample = raw.take(32_000).lowercase(Locale.ROOT)
    val looksLikeHtml = "<html" in sample || "<!doctype html" in sample
    val mentionsSessionProblem = "sign in" in sample ||
        "log in" in sample ||
        "login" in sample ||
        "session expired" in sample ||
        "session has expired" in sample
    return looksLikeHtml && mentionsSessionProblem
}

internal fun sensitiveApiHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(12, TimeUnit.SECONDS)
    .callTimeout(16, TimeUnit.SECONDS)
    .build()

internal fun sensitiveUploadHttpClient(client: OkHttpClient): OkHttpClient =
    client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
