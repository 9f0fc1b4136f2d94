/*
 * Sends the citizen app's actions to one JSON endpoint over HTTP and turns the replies into the
 * app's model objects. The top-level helpers work on data already parsed: they decide request
 * access and profile-editor mode from a Dashboard, check public-record paging against the rows
 * actually loaded, and judge whether a failed reply points to an expired session. Most suspend
 * methods of ApiClient build a JSONObject body or a query map and pass it to the private call.
 * call picks the standard or the long-timeout OkHttp client by action name, reads a size-capped
 * body, and either returns the JSON or throws ApiFailure. The private parsers at the end map reply
 * keys to models and fill absent keys with defaults, and the body builders map models back to wire
 * keys.
 */
package com.telberel.mydasma

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Action names whose calls run on the upload client, with its longer connect, write, read and call
 * limits. apiActionUsesLargeUploadClient trims and lowercases the action before the lookup, so an
 * entry here can match only if it is written in lowercase. These actions carry photos, evidence or
 * attachments inline as base64, so their bodies can be far larger than an ordinary call's.
 */
internal val LARGE_UPLOAD_API_ACTIONS = setOf(
    "resident_enrollment_submit",
    "resident_enrollment_resubmit",
    "create_document_service_request",
    "update_service_request",
    "create_complaint",
    "citizen_request_action"
)

/**
 * Example: " Resident_Enrollment_Submit " trims and lowercases to resident_enrollment_submit and
 * matches. call passes its own action argument here, so a call made with an explicit url still
 * picks its client by this name and not by the url.
 */
internal fun apiActionUsesLargeUploadClient(action: String): Boolean {
    return action.trim().lowercase(Locale.ROOT) in LARGE_UPLOAD_API_ACTIONS
}

/**
 * The email check comes before the stage check, so an unverified account gets VERIFY_EMAIL
 * whatever its stage. A missing account counts as unverified too, because null != true. The stage
 * is trimmed and lowercased, and the when takes the first branch that matches.
 */
internal fun Dashboard.residentRequestAccess(): ResidentRequestAccess {
    val stage = profileSetup.stage.trim().lowercase(Locale.ROOT)
    if (account?.emailVerified != true) return ResidentRequestAccess.VERIFY_EMAIL
    return when {
        // Order matters here. Approved with canSubmitRequests is READY, and approved without it
        // falls through to APPROVED_BUT_UNAVAILABLE further down. Swapping the two approved
        // branches would make READY unreachable. Example: stage " Approved " with the flag false
        // normalises to approved, misses this branch and ends at APPROVED_BUT_UNAVAILABLE.
        stage == "approved" && profileSetup.canSubmitRequests -> ResidentRequestAccess.READY
        stage == "complete_profile" -> ResidentRequestAccess.COMPLETE_PROFILE
        stage == "update_needed" -> ResidentRequestAccess.UPDATE_PROFILE
        // The constant is compared with the trimmed, lowercased stage, so it can match only if its
        // own value is already in that form.
        stage == RESIDENT_SETUP_TEMPORARILY_UNAVAILABLE_STAGE -> ResidentRequestAccess.TEMPORARILY_UNAVAILABLE
        // Any stage not named above, including a blank one, falls to PENDING_APPROVAL.
        stage == "approved" -> ResidentRequestAccess.APPROVED_BUT_UNAVAILABLE
        else -> ResidentRequestAccess.PENDING_APPROVAL
    }
}

/**
 * The one yes-or-no gate for starting resident requests. It is true only for READY, so every other
 * access state, including an approved account that cannot submit, blocks it.
 */
internal fun Dashboard.canStartResidentRequests(): Boolean =
    residentRequestAccess() == ResidentRequestAccess.READY

/**
 * setup.stage is matched exactly here, with no trimming or case folding. The task status is
 * trimmed and compared ignoring case.
 */
internal fun residentProfileEditorMode(
    setup: ResidentProfileSetup,
    task: ResidentEnrollmentTask?
): ResidentProfileEditorMode = when {
    // complete_profile opens the full editor. Any stage not named in this when gives STATUS_ONLY.
    setup.stage == "complete_profile" -> ResidentProfileEditorMode.FULL_PROFILE
    // This branch must stay above the plain update_needed branch. An update_needed stage whose
    // task status is Needs Citizen Resubmission gets SELECTIVE_CORRECTION. A null task makes the
    // test null == true, which is false, so that case, like any other status, falls to
    // FULL_PROFILE on the next branch.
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
    // All four paging keys must be present. A missing key, like a null json, means the page cannot
    // be checked, and the caller gets null.
    if (json == null ||
        !json.has("total_items") ||
        !json.has("shown_items") ||
        !json.has("has_more") ||
        !json.has("page_size")
    ) {
        return null
    }
    // The -1 defaults stand in for values that are not numbers, and the checks below reject them:
    // a total below 0 fails, a page size below 1 fails, and a shown count of -1 cannot equal a
    // real loaded count.
    val totalItems = json.optLong("total_items", -1L)
    val shownItems = json.optInt("shown_items", -1)
    val pageSize = json.optInt("page_size", -1)
    val hasMore = json.optBoolean("has_more")
    // optString gives an empty string when next_cursor is absent, so the length and blank tests
    // below work whether or not the key exists.
    val nextCursor = json.optString("next_cursor")
    // The server's shown count must equal the rows the caller actually parsed, and the total
    // cannot be smaller than the shown count. Example: shown_items 20 with only 19 rows parsed
    // (one array item was not an object) returns null.
    if (totalItems < 0L || shownItems != loadedCount || totalItems < shownItems) return null
    // A page cannot show more rows than its page size, and a cursor longer than 1024 characters is
    // refused.
    if (pageSize < 1 || shownItems > pageSize || nextCursor.length > 1024) return null
    // With a next_cursor key, has_more must agree with the cursor being non-blank. Without the
    // key, has_more must agree with total being larger than shown. Example: total 45, shown 20, no
    // cursor key and has_more true gives 45 > 20, which agrees, so the info is kept. The same
    // numbers with has_more false return null.
    if (json.has("next_cursor")) {
        if (hasMore != nextCursor.isNotBlank()) return null
    } else if (hasMore != (totalItems > shownItems)) {
        return null
    }
    return PublicRecordPageInfo(totalItems, shownItems, hasMore, pageSize, nextCursor)
}

/**
 * A theme is produced only when both a parsed brand theme and a positive revision exist. Revision
 * 0, which dashboardFromJson uses when theme_revision is absent, yields null. dashboardFromJson
 * also clamps negative revisions to 0, so a parsed dashboard cannot hand Appearance a value that
 * breaks its check.
 */
internal fun Dashboard.appearanceOrNull(): Appearance? =
    brandTheme?.takeIf { themeRevision > 0 }?.let { Appearance(it, themeRevision) }

/**
 * 401 and 403 always suggest a session refresh, and other statuses outside 200 to 399 never do.
 * Inside that range, a refresh is suggested when the body looks like an HTML page and mentions
 * signing in or an expired session, as with a login page served in place of JSON.
 */
internal fun invalidApiResponseSuggestsSessionRefresh(statusCode: Int, raw: String): Boolean {
    if (statusCode == 401 || statusCode == 403) return true
    if (statusCode !in 200..399) return false
    // Only the first 32,000 characters are scanned. They are lowercased with the root locale so
    // the tests ignore case. Example: a 200 reply that starts with <!DOCTYPE html> and contains
    // Log In matches both tests and returns true.
    val sample = raw.take(32_000).lowercase(Locale.ROOT)
    val looksLikeHtml = "<html" in sample || "<!doctype html" in sample
    val mentionsSessionProblem = "sign in" in sample ||
        "log in" in sample ||
        "login" in sample ||
        "session expired" in sample ||
        "session has expired" in sample
    return looksLikeHtml && mentionsSessionProblem
}

/**
 * Redirects are not followed in either scheme, so a 3xx reply comes back to call as it is. Since
 * isSuccessful covers only 2xx, call then turns it into a failure. The limits are 8 s to connect,
 * 12 s between reads and 16 s for the whole call, including the body.
 */
internal fun sensitiveApiHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(12, TimeUnit.SECONDS)
    .callTimeout(16, TimeUnit.SECONDS)
    .build()

/**
 * Starts from the given client's builder, so the result shares that client's connection pool and
 * dispatcher. On top of that it sets longer limits for large bodies: 15 s to connect, 120 s to
 * write, 90 s between reads and 180 s for the whole call. Redirects stay off, as in the base
 * client.
 */
internal fun sensitiveUploadHttpClient(client: OkHttpClient): OkHttpClient =
    client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

/**
 * The citizen API behind one api.php address. Every call but the weather's goes through [call]:
 * the action travels as the `action` query parameter, a body as JSON, the access token as a bearer
 * header, and any answer other than a JSON object with ok true becomes an [ApiFailure].
 */
internal class ApiClient(val baseUrl: String) {
    // The client used by every action that is not in LARGE_UPLOAD_API_ACTIONS. uploadClient is
    // derived from it.
    val client: OkHttpClient = sensitiveApiHttpClient()
    // The media type of every JSON body that call posts.
    val jsonType = "application/json; charset=utf-8".toMediaType()

    // Built only when an upload action first needs the longer timeouts.
    private val uploadClient by lazy { sensitiveUploadHttpClient(client) }

    // What call returns: the parsed reply object, the ETag header (empty when absent), and whether
    // a 304 answered a conditional GET. In the 304 case json is an empty object and etag echoes
    // the value that was sent.
    private class ApiReply(val json: JSONObject, val etag: String = "", val notModified: Boolean = false)

    // baseUrl is parsed on each use rather than in the constructor. A malformed address therefore
    // fails the first request with ApiFailure instead of failing when the client is created.
    private fun endpoint(): HttpUrl = baseUrl.toHttpUrlOrNull()
        ?: throw ApiFailure("The MyGenTri address is not configured correctly.")

    /**
     * The one request path. A GET is sent when there is no body. A failure with a JSON body keeps
     * the server's error text; canonicalCitizenRejection decides whether the server's refusal is
     * authoritative.
     */
    private suspend fun call(
        action: String,
        accessToken: String? = null,
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
        url: HttpUrl? = null,
        oneShot: Boolean = false,
        etag: String = "",
    ): ApiReply = withContext(Dispatchers.IO) {
        /**
         * Without an explicit url, the action becomes the action query parameter on the base
         * endpoint. With an explicit url, that url is used as given and must already name its
         * action. Extra query entries replace any parameter of the same name, and entries with
         * empty values are skipped, so a blank cursor, group or query is simply not sent.
         */
        val target = (url ?: endpoint().newBuilder().setQueryParameter("action", action).build())
            .newBuilder()
            .apply { query.forEach { (name, value) -> if (value.isNotEmpty()) setQueryParameter(name, value) } }
            .build()
        /**
         * Accept is set on every request. Authorization is set only when a token is passed, which
         * lets login, register, refresh, password reset and public records go out without one.
         */
        val builder = Request.Builder().url(target).header("Accept", "application/json")
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        /**
         * A conditional request is made only for a non-blank etag. The 304 branch below relies on
         * this and handles a 304 only when an etag was sent.
         */
        if (etag.isNotBlank()) builder.header("If-None-Match", etag)
        /**
         * No body means GET. Any body, even an empty JSONObject, means POST, which is how
         * resendVerification posts with nothing in it.
         */
        if (body == null) {
            builder.get()
        } else {
            val payload = body.toString().toRequestBody(jsonType)
            // A oneShot payload is passed through citizenAiOneShotBody. citizenAiAssistant is the
            // only method in this class that sets oneShot.
            builder.post(if (oneShot) citizenAiOneShotBody(payload) else payload)
        }
        /**
         * The client is chosen by action name, as LARGE_UPLOAD_API_ACTIONS lists.
         */
        val http = if (apiActionUsesLargeUploadClient(action)) uploadClient else client
        /**
         * execute blocks the thread, which is why the whole of call runs inside
         * withContext(Dispatchers.IO).
         */
        try {
            // use closes the response on every path, including the early 304 reply and the throw
            // for a failed status.
            http.newCall(builder.build()).execute().use { response ->
                if (response.code == 304 && etag.isNotBlank()) return@use ApiReply(JSONObject(), etag, true)
                // The body is read with a 4 MiB cap, and a missing body reads as an empty string.
                // An oversized body raises ApiFailure from readBoundedApiResponse. ApiFailure is
                // not an IOException, so it passes the catch below and keeps its own message.
                val raw = response.body?.byteStream()?.use { readBoundedApiResponse(it) }.orEmpty()
                // Any text that is not a JSON object, such as an HTML login page, a JSON array or
                // an empty body, parses to null here.
                val json = runCatching { JSONObject(raw) }.getOrNull()
                // Success needs all three: a 2xx status, a JSON object, and ok equal to Boolean
                // true. A string "true" or a missing ok key fails. A 304 sent without an etag also
                // lands here, because isSuccessful covers only 2xx.
                if (!response.isSuccessful || json == null || json.opt("ok") != true) {
                    throw apiFailure(response.code, response.header("Content-Type").orEmpty(), raw, json)
                }
                // The ETag is returned so that callers such as cityPortalFeed can send it back on
                // their next request.
                ApiReply(json, response.header("ETag").orEmpty())
            }
        } catch (failure: IOException) {
            // Connection errors, timeouts and other I/O errors all become this one generic message
            // with no status code, so shouldRefreshSession stays false and the caller cannot tell
            // these errors apart.
            throw ApiFailure("MyGenTri could not be reached. Check your connection and try again.")
        }
    }

    // The server's error text wins when the reply parsed and carries one. Otherwise the message
    // depends on the status. Example: a 200 with ok false and no error gives the
    // unexpected-response text, while a 502 HTML page gives the text naming HTTP 502. Fields read
    // from JSON fall back to false, empty or null when the body did not parse.
    // authoritativeRejection also needs canonicalCitizenRejection to agree given the status and
    // content type.
    private fun apiFailure(status: Int, contentType: String, raw: String, json: JSONObject?): ApiFailure =
        ApiFailure(
            json?.optString("error").orEmpty().ifBlank {
                if (status in 200..299) "MyGenTri returned an unexpected response. Please try again."
                else "MyGenTri could not complete the request (HTTP $status). Please try again."
            },
            statusCode = status,
            shouldRefreshSession = invalidApiResponseSuggestsSessionRefresh(status, raw),
            authoritativeRejection = json != null && canonicalCitizenRejection(status, contentType, json),
            code = json?.optString("code").orEmpty(),
            purgeLocalWork = json?.optBoolean("purge_local_work") == true,
            residentDraft = json?.optJSONObject("draft")?.let(::residentDraftState),
        )

    // Returns the reply's message text, or an empty string when the key is absent. Callers that
    // want null for blank, such as resendVerification, map it themselves.
    private suspend fun messageReply(action: String, accessToken: String?, body: JSONObject? = null): String =
        call(action, accessToken, body).json.optString("message")

    // Account and session

    suspend fun login(email: String, password: String, deviceId: String): Pair<ApiSession, CitizenAccount> {
        // The email is trimmed, but the password is sent exactly as typed. The device id goes
        // along with the sign-in.
        val json = call("login", body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("device_id", deviceId)).json
        // A reply with ok true still throws if it lacks either token, or lacks an account object
        // with a non-blank email. login therefore returns a session and an account together, or
        // throws.
        return apiSession(json) to citizenAccount(json.optJSONObject("account"))
    }

    // Like login, only the email is trimmed. The privacy consent and the notice version the user
    // saw are sent with the new account.
    suspend fun register(request: CitizenRegistrationRequest, deviceId: String): RegistrationResult {
        val json = call("register", body = JSONObject()
            .put("email", request.email.trim())
            .put("password", request.password)
            .put("privacy_consent", request.privacyConsent)
            .put("privacy_notice_version", request.privacyNoticeVersion)
            .put("device_id", deviceId)).json
        // The enrollment object is optional. When it is absent, the reference is empty and the
        // status is For Review, and verification progress is parsed from null.
        val enrollment = json.optJSONObject("enrollment")
        return RegistrationResult(
            session = apiSession(json),
            account = citizenAccount(json.optJSONObject("account")),
            message = json.optString("message"),
            enrollmentReference = enrollment?.optString("reference").orEmpty(),
            enrollmentStatus = enrollment?.optString("status").orEmpty().ifBlank { "For Review" },
            verificationProgress = residentVerificationProgress(enrollment?.optJSONObject("verification_progress")),
        )
    }

    /**
     * The operation id stays the same across retries of one rotation, so a retry whose first answer
     * was lost gets the same new pair instead of a refusal.
     */
    suspend fun refresh(refreshToken: String, deviceId: String, operationId: String): ApiSession =
        apiSession(call("refresh", body = JSONObject()
            .put("refresh_token", refreshToken)
            .put("device_id", deviceId)
            .put("operation_id", operationId)).json)

    // Sent without a token, so it works signed out. The email is trimmed, and the reply's message
    // text is returned.
    suspend fun requestPasswordReset(email: String): String =
        messageReply("request_password_reset", null, JSONObject().put("email", email.trim()))

    // The empty JSONObject forces a POST. A blank reply message becomes null so the caller can
    // tell that there is nothing to show.
    suspend fun resendVerification(accessToken: String): String? =
        messageReply("resend_verification", accessToken, JSONObject()).ifBlank { null }

    // Items in the activity array that are not objects are skipped by jsonObjects, and a missing
    // array gives an empty list. Missing strings inside an item read as empty.
    suspend fun fetchAccountActivity(accessToken: String): List<CitizenActivity> =
        jsonObjects(call("account_activity", accessToken).json.optJSONArray("activity")) {
            CitizenActivity(
                actionKey = it.optString("action_key"),
                title = it.optString("title"),
                details = it.optString("details"),
                source = it.optString("source"),
                createdAt = it.optString("created_at"),
            )
        }

    // Both passwords are sent untrimmed, so spaces are part of what the server checks.
    suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String): String =
        messageReply("change_password", accessToken, JSONObject()
            .put("current_password", currentPassword)
            .put("new_password", newPassword))

    // The current password is sent untrimmed along with the deletion. The reply's message text is
    // returned.
    suspend fun deleteAccount(accessToken: String, currentPassword: String): String =
        messageReply("delete_account", accessToken, JSONObject().put("current_password", currentPassword))

    // New email trimmed, password untrimmed. The reply's message text is returned.
    suspend fun requestEmailChange(accessToken: String, newEmail: String, currentPassword: String): String =
        messageReply("request_email_change", accessToken, JSONObject()
            .put("new_email", newEmail.trim())
            .put("current_password", currentPassword))

    // Same body shape as requestEmailChange; only the action differs.
    suspend fun confirmEmailChange(accessToken: String, newEmail: String, currentPassword: String): String =
        messageReply("confirm_email_change", accessToken, JSONObject()
            .put("new_email", newEmail.trim())
            .put("current_password", currentPassword))

    // Name and contact number are trimmed. The updated account is read from the reply, and a reply
    // without an account or its email throws ApiFailure.
    suspend fun updateProfile(accessToken: String, fullName: String, contactNo: String): CitizenAccount =
        citizenAccount(call("update_profile", accessToken, JSONObject()
            .put("full_name", fullName.trim())
            .put("contact_no", contactNo.trim())).json.optJSONObject("account"))

    // The barangay is sent exactly as given, without trimming.
    suspend fun updateBarangay(accessToken: String, barangay: String): String =
        messageReply("update_barangay", accessToken, JSONObject().put("barangay", barangay))

    // Dashboard

    /**
     * The raw dashboard payload, which is what the encrypted cache keeps. Without a token the
     * server answers with the public dashboard.
     */
    suspend fun bootstrapPayload(accessToken: String?): String =
        call("bootstrap", accessToken).json.toString()

    // Goes through the same parser as the cache path, so a payload that reads here will read again
    // from the cache. A payload that fails to parse, for example an account object without an
    // email, becomes this ApiFailure.
    suspend fun bootstrap(accessToken: String?): Dashboard =
        dashboardFromCachedPayload(bootstrapPayload(accessToken))
            ?: throw ApiFailure("MyGenTri returned a dashboard that could not be read.")

    /**
     * Null for a payload that no longer parses, so a damaged cache entry reads as no cache.
     */
    fun dashboardFromCachedPayload(payload: String): Dashboard? = runCatching {
        // runCatching catches both JSON syntax errors and the ApiFailure that citizenAccount
        // throws inside the parser, and returns null for either.
        dashboardFromJson(JSONObject(payload))
    }.getOrNull()

    // The reply is discarded. Failures still surface as ApiFailure from call.
    suspend fun markNotificationsRead(accessToken: String, keys: List<String>) {
        call("mark_notifications_read", accessToken, JSONObject().put("keys", JSONArray(keys)))
    }

    /** The answer's push_ready and push_project_id are what PushRegistrationReadiness reads. */
    suspend fun registerPushToken(accessToken: String, token: String, deviceId: String, projectId: String): JSONObject =
        call("register_push_token", accessToken, JSONObject()
            .put("token", token).put("device_id", deviceId).put("platform", "android").put("project_id", projectId)).json

    // Requests, complaints and service requests

    suspend fun citizenRequestsPage(
        token: String,
        cursor: String = "",
        group: String? = null,
        query: String = "",
    ): CitizenRequestPageResult {
        // An empty cursor, a null group and an empty query are all dropped from the URL by call,
        // so the first unfiltered page sends only the action. The query text is not trimmed here.
        val json = call("citizen_requests", token, query = mapOf(
            "cursor" to cursor,
            "group" to group.orEmpty(),
            "q" to query,
        )).json
        // Request items that are not objects are skipped. The page and counts are read through
        // CitizenRequestJson from their own objects.
        return CitizenRequestPageResult(
            requests = jsonObjects(json.optJSONArray("requests"), ::citizenRequest),
            page = CitizenRequestJson.page(json.optJSONObject("page")),
            requestCounts = CitizenRequestJson.requestCounts(json.optJSONObject("request_counts")),
        )
    }

    // A reply that is ok but has no request object is reported as not found.
    suspend fun citizenRequestDetail(accessToken: String, reference: String): CitizenRequest =
        call("citizen_request", accessToken, query = mapOf("reference" to reference)).json
            .optJSONObject("request")?.let(::citizenRequest)
            ?: throw ApiFailure("The request could not be found.")

    // The reference is always sent. An empty cursor is left out of the URL by call.
    suspend fun citizenRequestTimelinePage(
        accessToken: String,
        reference: String,
        cursor: String,
    ): CitizenRequestTimelinePageResult {
        // Events that are not objects are skipped, and reference_no reads as empty when absent.
        val json = call("citizen_request_timeline", accessToken, query = mapOf(
            "reference" to reference,
            "cursor" to cursor,
        )).json
        return CitizenRequestTimelinePageResult(
            referenceNo = json.optString("reference_no"),
            events = jsonObjects(json.optJSONArray("events"), ::timelineEvent),
            page = CitizenRequestJson.page(json.optJSONObject("page")),
        )
    }

    // citizen_request_action is an upload action, so this runs on the upload client. Attachments
    // travel inline as base64 through evidenceJson, and corrections become a JSON object with one
    // key per field. client_action_id and row_version are sent as given with every action.
    suspend fun citizenRequestAction(token: String, input: CitizenRequestActionInput): CitizenRequestActionResult {
        val json = call("citizen_request_action", token, JSONObject()
            .put("reference_no", input.referenceNo)
            .put("request_kind", input.requestKind)
            .put("request_action", input.action.wireValue)
            .put("client_action_id", input.clientActionId)
            .put("row_version", input.rowVersion)
            .put("message", input.message)
            .put("privacy_notice_version", input.privacyNoticeVersion)
            .put("privacy_consent", input.privacyConsent)
            .put("corrections", JSONObject(input.corrections))
            .put("attachments", evidenceJson(input.attachments))
            .put("client_payload_hash", input.clientPayloadHash)).json
        // An absent row_version reads as 0, and an absent replayed flag reads as false.
        return CitizenRequestActionResult(
            message = json.optString("message"),
            referenceNo = json.optString("reference_no"),
            status = json.optString("status"),
            rowVersion = json.optInt("row_version", 0),
            replayed = json.optBoolean("replayed", false),
        )
    }

    // The scalar fields go in through JSONObject(map), and the photos are then added as an array
    // from evidenceJson. create_complaint is an upload action, so this runs on the longer
    // timeouts.
    suspend fun createComplaint(accessToken: String, complaint: NewComplaint): String =
        messageReply("create_complaint", accessToken, JSONObject(mapOf(
            "barangay" to complaint.barangay,
            "subdivision" to complaint.subdivision,
            "address_line" to complaint.addressLine,
            "landmark" to complaint.landmark,
            "category" to complaint.category,
            "priority" to complaint.priority,
            "contact_no" to complaint.contactNo,
            "preferred_contact" to complaint.preferredContact,
            "description" to complaint.description,
            "api_contract_version" to complaint.apiContractVersion,
            "client_submission_id" to complaint.clientSubmissionId,
            "payload_sha256" to complaint.payloadSha256,
            "privacy_consent" to complaint.privacyConsent,
            "privacy_notice_version" to complaint.privacyNoticeVersion,
            "email" to complaint.email,
            "incident_time_status" to complaint.incidentTimeStatus,
            "incident_date" to complaint.incidentDate,
            "incident_time" to complaint.incidentTime,
            "emergency_triage_note" to complaint.emergencyTriageNote,
            "emergency_safety_acknowledged" to complaint.emergencySafetyAcknowledged,
            "immediate_danger" to complaint.immediateDanger,
            "called_911" to complaint.called911,
            "incident_active" to complaint.incidentActive,
            "people_at_risk" to complaint.peopleAtRisk,
            "safe_to_contact" to complaint.safeToContact,
            "incident_location_mode" to complaint.incidentLocationMode,
            "reported_area" to complaint.reportedArea,
        )).put("photos", evidenceJson(complaint.photos)))

    // Answers a complaint with a response type and a message. The reply's message text is
    // returned.
    suspend fun submitComplaintFeedback(accessToken: String, reference: String, responseType: String, message: String): String =
        messageReply("complaint_feedback", accessToken, JSONObject()
            .put("reference_no", reference)
            .put("response_type", responseType)
            .put("message", message))

    // The fixed fields come from a map, details become a nested object and documents become
    // evidence entries. create_service_request is not in LARGE_UPLOAD_API_ACTIONS, so this body
    // goes over the standard client and its 16-second call limit.
    suspend fun createServiceRequest(accessToken: String, request: NewServiceRequest): String =
        messageReply("create_service_request", accessToken, JSONObject(mapOf(
            "barangay" to request.barangay,
            "subdivision" to request.subdivision,
            "address_line" to request.addressLine,
            "category" to request.category,
            "service" to request.service,
            "purpose" to request.purpose,
            "contact_no" to request.contactNo,
            "api_contract_version" to request.apiContractVersion,
            "client_submission_id" to request.clientSubmissionId,
            "payload_sha256" to request.payloadSha256,
            "catalog_version" to request.catalogVersion,
            "service_code" to request.serviceCode,
            "preferred_contact" to request.preferredContact,
            "privacy_consent" to request.privacyConsent,
            "privacy_notice_version" to request.privacyNoticeVersion,
            "requirements_acknowledged" to request.requirementsAcknowledged,
            "payment_preference" to request.paymentPreference,
            "waiver_reason" to request.waiverReason,
            "appointment_hold_reference" to request.appointmentHoldReference,
            "appointment_hold_token" to request.appointmentHoldToken,
            "appointment_date" to request.appointmentDate,
            "appointment_session" to request.appointmentSession,
        )).put("details", JSONObject(request.details)).put("documents", evidenceJson(request.documents)))

    // update_service_request is an upload action, so attachments here go over the longer timeouts.
    // With the defaults, the body carries an empty message, row_version 0, and empty corrections
    // and attachments.
    suspend fun updateServiceRequest(
        accessToken: String,
        referenceNo: String,
        requestAction: String,
        message: String = "",
        rowVersion: Int = 0,
        corrections: Map<String, String> = emptyMap(),
        attachments: List<DocumentApplicationAttachment> = emptyList(),
    ): String = messageReply("update_service_request", accessToken, JSONObject()
        .put("reference_no", referenceNo)
        .put("request_action", requestAction)
        .put("message", message)
        .put("row_version", rowVersion)
        .put("corrections", JSONObject(corrections))
        .put("attachments", JSONArray(attachments.map(::documentAttachmentJson))))

    // Shares the availability parser with documentAppointmentAvailability, which accepts the data
    // either nested under availability or at the top level.
    suspend fun serviceRequestAppointmentAvailability(
        token: String,
        barangay: String,
        serviceCode: String,
        catalogVersion: String,
    ): DocumentAppointmentAvailability = appointmentAvailability(call("service_request_appointment_availability", token, query = mapOf(
        "barangay" to barangay,
        "service_code" to serviceCode,
        "catalog_version" to catalogVersion,
    )).json)

    // Every request field goes into the body as given, including replace_hold_reference. A reply
    // without a hold object throws ApiFailure instead of returning an empty hold.
    suspend fun acquireServiceRequestAppointmentHold(token: String, request: ServiceAppointmentHoldRequestV2): ServiceAppointmentHoldV2 =
        call("service_request_appointment_hold", token, JSONObject()
            .put("barangay", request.barangay)
            .put("service_code", request.serviceCode)
            .put("catalog_version", request.catalogVersion)
            .put("service_date", request.serviceDate)
            .put("session_code", request.sessionCode)
            .put("availability_token", request.availabilityToken)
            .put("client_action_id", request.clientActionId)
            .put("replace_hold_reference", request.replaceHoldReference)).json
            .optJSONObject("hold")?.let(::appointmentHold)
            ?: throw ApiFailure("The appointment hold could not be confirmed.")

    // Document requests and appointments

    suspend fun documentServiceCatalog(accessToken: String, barangay: String): DocumentServiceCatalog =
        documentCatalog(call("document_service_catalog", accessToken, query = mapOf("barangay" to barangay)).json)

    // Same parser as serviceRequestAppointmentAvailability, keyed here by the request's reference
    // number instead of a catalog version.
    suspend fun documentAppointmentAvailability(
        accessToken: String,
        barangay: String,
        serviceCode: String,
        requestReference: String,
    ): DocumentAppointmentAvailability = appointmentAvailability(call("document_appointment_availability", accessToken, query = mapOf(
        "barangay" to barangay,
        "service_code" to serviceCode,
        "reference_no" to requestReference,
    )).json)

    // create_document_service_request is an upload action. Attachments are inlined through
    // documentAttachmentJson with their size and sha256, and the free-form details map becomes a
    // nested object.
    suspend fun createDocumentServiceRequest(accessToken: String, application: DocumentServiceApplication): DocumentSubmissionResult =
        documentSubmissionResult(call("create_document_service_request", accessToken, JSONObject(mapOf(
            "client_submission_id" to application.clientSubmissionId,
            "catalog_version" to application.catalogVersion,
            "barangay" to application.barangay,
            "subdivision" to application.subdivision,
            "address_line" to application.addressLine,
            "service_code" to application.serviceCode,
            "service_name" to application.serviceName,
            "purpose" to application.purpose,
            "contact_no" to application.contactNo,
            "appointment_date" to application.appointmentDate,
            "appointment_session" to application.appointmentSession,
            "appointment_availability_token" to application.appointmentAvailabilityToken,
            "payment_choice" to application.paymentChoice,
            "privacy_consent" to application.privacyConsent,
            "service_type" to application.serviceType,
            "application_for" to application.applicationFor,
            "subject_full_name" to application.subjectFullName,
            "subject_birth_date" to application.subjectBirthDate,
            "relationship_to_subject" to application.relationshipToSubject,
            "authority_basis" to application.authorityBasis,
            "priority_type" to application.priorityType,
            "privacy_notice_version" to application.privacyNoticeVersion,
            "ftj_oath_accepted" to application.ftjOathAccepted,
            "business_clearance_use" to application.businessClearanceUse,
            "permit_year" to application.permitYear,
            "preferred_contact" to application.preferredContact,
        )).put("details", JSONObject(application.details))
            .put("attachments", JSONArray(application.attachments.map(::documentAttachmentJson)))).json)

    // Looks up a submission by its client_submission_id and passes closeIfMissing through to the
    // server in the body.
    suspend fun documentSubmissionReceipt(accessToken: String, clientSubmissionId: String, closeIfMissing: Boolean): DocumentSubmissionReceipt {
        val json = call("document_submission_receipt", accessToken, JSONObject()
            .put("client_submission_id", clientSubmissionId)
            .put("close_if_missing", closeIfMissing)).json
        // The state text is trimmed and lowercased. Any missing or unrecognised value, including a
        // blank one, maps to NOT_RECEIVED. The result is parsed only when a result object is
        // present.
        val state = when (json.optString("state").trim().lowercase(Locale.ROOT)) {
            "received" -> DocumentReceiptState.RECEIVED
            "processing" -> DocumentReceiptState.PROCESSING
            "closed" -> DocumentReceiptState.CLOSED
            else -> DocumentReceiptState.NOT_RECEIVED
        }
        return DocumentSubmissionReceipt(state, json.optJSONObject("result")?.let(::documentSubmissionResult))
    }

    // The four appointment actions below share appointmentActionResult, and each one sends a
    // client_action_id.
    suspend fun bookDocumentAppointment(accessToken: String, request: DocumentAppointmentBookRequest): DocumentAppointmentActionResult =
        appointmentActionResult(call("book_document_appointment", accessToken, JSONObject()
            .put("client_action_id", request.clientActionId)
            .put("reference_no", request.referenceNo)
            .put("date", request.date)
            .put("session_code", request.sessionCode)
            .put("availability_token", request.availabilityToken)).json)

    // Unlike booking, rescheduling names the appointment being moved, alongside the new date,
    // session and availability token.
    suspend fun rescheduleDocumentAppointment(accessToken: String, request: DocumentAppointmentRescheduleRequest): DocumentAppointmentActionResult =
        appointmentActionResult(call("reschedule_document_appointment", accessToken, JSONObject()
            .put("client_action_id", request.clientActionId)
            .put("reference_no", request.referenceNo)
            .put("appointment_reference", request.appointmentReference)
            .put("date", request.date)
            .put("session_code", request.sessionCode)
            .put("availability_token", request.availabilityToken)).json)

    // Cancels the named appointment with a reason. The reply is parsed like the other appointment
    // actions.
    suspend fun cancelDocumentAppointment(accessToken: String, request: DocumentAppointmentCancelRequest): DocumentAppointmentActionResult =
        appointmentActionResult(call("cancel_document_appointment", accessToken, JSONObject()
            .put("client_action_id", request.clientActionId)
            .put("reference_no", request.referenceNo)
            .put("appointment_reference", request.appointmentReference)
            .put("reason", request.reason)).json)

    // The operation, date and session code are passed as given, and the row_version is sent along
    // with them.
    suspend fun manageDocumentWaitlist(accessToken: String, request: DocumentWaitlistRequest): DocumentAppointmentActionResult =
        appointmentActionResult(call("document_waitlist", accessToken, JSONObject()
            .put("client_action_id", request.clientActionId)
            .put("reference_no", request.referenceNo)
            .put("operation", request.operation)
            .put("date", request.date)
            .put("session_code", request.sessionCode)
            .put("row_version", request.rowVersion)).json)

    // The queue data may come nested under queue or sit at the top level of the reply.
    suspend fun documentQueueState(accessToken: String, reference: String): DocumentQueueState {
        val json = call("document_queue_state", accessToken, query = mapOf("reference_no" to reference)).json
            .let { it.optJSONObject("queue") ?: it }
        // queueNumber and nowServingQueueNumber stay null when absent or not numeric, while
        // peopleAhead and the wait estimate fall back to 0.
        return DocumentQueueState(
            queueNumber = json.optionalInt("queue_number"),
            status = json.optString("status"),
            counterCode = json.optString("counter_code"),
            peopleAhead = json.optInt("people_ahead", 0),
            estimatedWaitMinutes = json.optInt("estimated_wait_minutes", 0),
            nowServingQueueNumber = json.optionalInt("now_serving_queue_number"),
            serverTime = json.optString("server_time"),
        )
    }

    // Sends the overall rating and the comment for the given reference. The reply's message text
    // is returned.
    suspend fun submitDocumentCsm(accessToken: String, reference: String, overallRating: Int, comment: String): String =
        messageReply("document_csm", accessToken, JSONObject()
            .put("reference_no", reference)
            .put("overall_rating", overallRating)
            .put("comment", comment))

    // Resident enrollment

    suspend fun saveResidentEnrollmentDraft(
        token: String,
        contactNo: String,
        identity: ResidentEnrollmentIdentity,
        expectedRevision: Long,
    ): ResidentEnrollmentDraftState = residentDraftState(call("resident_enrollment_draft_save", token, JSONObject()
        .put("contact_no", contactNo)
        .put("identity", residentIdentityJson(identity))
        .put("expected_revision", expectedRevision)).json.optJSONObject("draft"))

    // Both draft reads parse through residentDraftState, which turns a missing draft object into
    // an empty draft at revision 0.
    suspend fun getResidentEnrollmentDraft(token: String): ResidentEnrollmentDraftState =
        residentDraftState(call("resident_enrollment_draft", token).json.optJSONObject("draft"))

    // The discard carries the revision the caller last saw. The reply's message text is returned.
    suspend fun discardDraft(expectedRevision: Long, token: String): String =
        messageReply("resident_enrollment_draft_discard", token, JSONObject().put("expected_revision", expectedRevision))

    // The query is trimmed, and left out of the URL when that leaves it empty. Households without
    // a selection token are dropped, so every choice returned can be sent back as
    // household_selection_token.
    suspend fun households(barangay: String, query: String, token: String): List<MobileHouseholdChoice> =
        jsonObjects(call("resident_households", token, query = mapOf("barangay" to barangay, "q" to query.trim())).json
            .optJSONArray("households")) {
            MobileHouseholdChoice(it.optString("selection_token"), it.optString("head_name"))
        }.filter { it.selectionToken.isNotBlank() }

    // Coordinates, accuracy and zoom travel as the strings given. The method returns the server's
    // location_validation_token and throws ApiFailure when it is blank, so callers get a token or
    // an exception.
    suspend fun validateResidentEnrollmentLocation(
        token: String,
        barangay: String,
        registeredLocality: String,
        latitude: String,
        longitude: String,
        accuracyMeters: String,
        source: String,
        zoom: String,
    ): String = call("resident_enrollment_location", token, JSONObject()
        .put("barangay", barangay)
        .put("registered_locality", registeredLocality)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracy_meters", accuracyMeters)
        .put("source", source)
        .put("zoom", zoom)).json.optString("location_validation_token")
        .ifBlank { throw ApiFailure("The location could not be confirmed. Try again.") }

    // Sends the identity under the client registration id and returns the precheck token. A blank
    // token throws ApiFailure instead of returning an empty string.
    suspend fun precheckResidentEnrollment(identity: ResidentEnrollmentIdentity, clientRegistrationId: String, token: String): String =
        call("resident_enrollment_precheck", token, JSONObject()
            .put("client_registration_id", clientRegistrationId)
            .put("identity", residentIdentityJson(identity))).json.optString("precheck_token")
            .ifBlank { throw ApiFailure("The resident details could not be checked. Try again.") }

    /**
     * Built once and frozen, so a retry resends exactly these bytes under the same
     * client_registration_id.
     */
    fun residentEnrollmentSubmissionJson(submission: ResidentEnrollmentSubmission): JSONObject = JSONObject()
        .put("client_registration_id", submission.clientRegistrationId)
        .put("contact_no", submission.contactNo)
        .put("identity", residentIdentityJson(submission.identity))
        .put("precheck_token", submission.precheckToken)
        .put("photo_consent_basis", submission.photoConsentBasis)
        .put("privacy_consent", submission.privacyConsent)
        .put("resident_photo_base64", submission.residentPhotoBase64)
        .put("house_photo_base64", submission.housePhotoBase64)
        .put("resident_photo_capture_source", submission.residentPhotoCaptureSource)
        .put("resident_photo_captured_at", submission.residentPhotoCapturedAt)
        .put("residency_evidence_base64", submission.residencyEvidenceBase64)
        .put("residency_evidence_name", submission.residencyEvidenceName)
        .put("residency_evidence_mime_type", submission.residencyEvidenceMimeType)
        .put("submission_context", submissionContextJson(submission.submissionContext))

    // Sends the prebuilt body unchanged on the upload client. The caller keeps the body from
    // residentEnrollmentSubmissionJson, so a retry reuses the same object.
    suspend fun submitResidentEnrollmentBody(token: String, body: JSONObject): String =
        messageReply("resident_enrollment_submit", token, body)

    /** The server's note on a registration id it already holds; null when it never received it. */
    suspend fun residentEnrollmentSubmissionStatus(token: String, clientRegistrationId: String): String? =
        call("resident_enrollment_status", token, query = mapOf("client_registration_id" to clientRegistrationId)).json
            .takeIf { it.optBoolean("found") }?.optString("message")

    // The optional photo fields become JSONObject.NULL because org.json's put with a null value
    // removes the key. Using NULL keeps these keys in the body with null values.
    // resident_enrollment_resubmit is an upload action.
    suspend fun resubmitResidentEnrollment(accessToken: String, request: ResidentEnrollmentResubmission): String =
        messageReply("resident_enrollment_resubmit", accessToken, JSONObject()
            .put("enrollment_id", request.enrollmentId)
            .put("fields", JSONObject(request.fields))
            .put("privacy_consent", request.privacyConsent)
            .put("resident_photo_base64", request.residentPhotoBase64 ?: JSONObject.NULL)
            .put("photo_consent_basis", request.photoConsentBasis ?: JSONObject.NULL)
            .put("resident_photo_capture_source", request.residentPhotoCaptureSource ?: JSONObject.NULL)
            .put("resident_photo_captured_at", request.residentPhotoCapturedAt ?: JSONObject.NULL)
            .put("submission_context", submissionContextJson(request.submissionContext)))

    // Public information

    suspend fun publicRecords(kind: String, query: String, cursor: String = "", barangay: String = ""): PublicRecordsPage {
        // Sent without a token. The query is trimmed, and an empty kind, query, cursor or barangay
        // is left out of the URL.
        val json = call("public_records", query = mapOf(
            "kind" to kind,
            "q" to query.trim(),
            "cursor" to cursor,
            "barangay" to barangay,
        )).json
        val reports = jsonObjects(json.optJSONArray("reports"), ::transparencyReport)
        val actions = jsonObjects(json.optJSONArray("actions"), ::governmentAction)
        // The page info must match the combined count of reports and actions parsed. For example,
        // 12 reports and 8 actions need shown_items 20. A missing or inconsistent page throws
        // instead of showing a page that could not be checked.
        return PublicRecordsPage(
            reports = reports,
            actions = actions,
            page = publicRecordPageInfo(json.optJSONObject("page"), reports.size + actions.size)
                ?: throw ApiFailure("The public records page could not be verified."),
            checkedAt = json.optString("checked_at"),
        )
    }

    /**
     * Weather has its own endpoint beside api.php and its own size and content checks, so it goes
     * through the weather helpers rather than [call].
     */
    suspend fun fetchCityWeather(): CityWeather = fetchCityWeather(baseUrl, cityWeatherHttpClient())

    // The one call made with oneShot. parseCitizenAiAnswer receives baseUrl along with the reply.
    suspend fun citizenAiAssistant(question: String, token: String): CitizenAiAnswer =
        parseCitizenAiAnswer(
            call("citizen_ai_ask", token, citizenAiQuestionPayload(question), oneShot = true).json,
            baseUrl,
        )

    // Delegates to citizenAiNativeDestination with this client's base address.
    fun citizenAiDestination(url: String): String? = citizenAiNativeDestination(url, baseUrl)

    // City Guide

    fun cityPortalEndpointUrl(): HttpUrl = endpoint().newBuilder().setQueryParameter("action", "city_portal").build()

    // The action name here only picks the OkHttp client. The url is used exactly as given.
    suspend fun cityPortalJson(url: HttpUrl): JSONObject = call("city_portal", url = url).json

    /**
     * A 304 keeps the saved copy: the result then carries notModified and the etag sent.
     */
    suspend fun cityPortalFeed(etag: String = ""): CityPortalFetchResult {
        // Adds mode=feed to the city_portal URL and sends the saved etag, if any, for a
        // conditional GET.
        val reply = call("city_portal", url = cityPortalEndpointUrl().newBuilder().setQueryParameter("mode", "feed").build(), etag = etag)
        // The 304 case: no feed and no payload, only the echoed etag and the notModified flag.
        if (reply.notModified) return CityPortalFetchResult(etag = reply.etag, notModified = true)
        // The raw payload is returned with the parsed feed and the new etag, so the caller can
        // store the payload and later read it back through cityPortalFeedFromPayload.
        return CityPortalFetchResult(cityPortalFeedFromJson(reply.json), reply.json.toString(), reply.etag)
    }

    // Null for a stored payload that no longer parses, so a damaged copy reads as no copy.
    fun cityPortalFeedFromPayload(payload: String): CityPortalFeed? =
        runCatching { cityPortalFeedFromJson(JSONObject(payload)) }.getOrNull()

    // Site fields may be nested under site or sit at the top level of the reply. Blank name,
    // tagline and hero texts fall back to CityPortalFeed's defaults, while address, phone, email
    // and hours stay blank. Modules without a key or a label are dropped.
    private fun cityPortalFeedFromJson(json: JSONObject): CityPortalFeed {
        val defaults = CityPortalFeed()
        val site = json.optJSONObject("site") ?: json
        return CityPortalFeed(
            schemaVersion = json.optInt("schema_version", defaults.schemaVersion),
            siteName = site.optString("site_name").ifBlank { defaults.siteName },
            shortName = site.optString("short_name").ifBlank { defaults.shortName },
            tagline = site.optString("tagline").ifBlank { defaults.tagline },
            heroTitle = site.optString("hero_title").ifBlank { defaults.heroTitle },
            heroSummary = site.optString("hero_summary").ifBlank { defaults.heroSummary },
            address = site.optString("address"),
            contactPhone = site.optString("contact_phone"),
            contactEmail = site.optString("contact_email"),
            officeHours = site.optString("office_hours"),
            modules = jsonObjects(json.optJSONArray("modules")) {
                CityPortalModule(
                    key = it.optString("key"),
                    label = it.optString("label"),
                    summary = it.optString("summary"),
                    url = it.optString("url"),
                    nativeDestination = it.optString("native_destination"),
                    contentTypes = jsonStrings(it.optJSONArray("content_types")).toSet(),
                )
            }.filter { it.key.isNotBlank() && it.label.isNotBlank() },
            entries = jsonObjects(json.optJSONArray("entries"), cityPortalFeedEntries()),
            isStale = json.optBoolean("is_stale", false),
        )
    }

    // Missing strings read as empty, the id as 0 and the flags as false. action is null unless an
    // action object is present.
    fun cityPortalEntry(json: JSONObject): CityPortalEntry = CityPortalEntry(
        id = json.optLong("id"),
        slug = json.optString("slug"),
        type = json.optString("type"),
        typeLabel = json.optString("type_label"),
        group = json.optString("group"),
        title = json.optString("title"),
        eyebrow = json.optString("eyebrow"),
        summary = json.optString("summary"),
        body = json.optString("body"),
        referenceNo = json.optString("reference_no"),
        officeName = json.optString("office_name"),
        location = json.optString("location"),
        contactPhone = json.optString("contact_phone"),
        contactEmail = json.optString("contact_email"),
        publishedAt = json.optString("published_at"),
        startAt = json.optString("start_at"),
        endAt = json.optString("end_at"),
        featured = json.optBoolean("featured", false),
        hasImage = json.optBoolean("has_image", false),
        hasDocument = json.optBoolean("has_document", false),
        detailUrl = json.optString("detail_url"),
        imageUrl = json.optString("image_url"),
        documentUrl = json.optString("document_url"),
        action = json.optJSONObject("action")?.let {
            CityPortalAction(it.optString("kind"), it.optString("label"), it.optString("url"), it.optString("native_route"))
        },
    )

    // Missing paging keys read as page 0, page size 0 and no more pages.
    fun cityPortalCollectionPage(json: JSONObject): CityPortalCollectionPage = CityPortalCollectionPage(
        entries = uniqueCityPortalEntries(jsonObjects(json.optJSONArray("entries"), cityPortalCollectionEntries())),
        page = json.optInt("page", 0),
        pageSize = json.optInt("page_size", 0),
        hasMore = json.optBoolean("has_more", false),
    )

    // The detail must be an entry whose id equals the requested id and whose title is not blank.
    // Otherwise it throws, so a reply for another record is not shown under this id.
    fun cityPortalDetail(json: JSONObject, id: Long): CityPortalEntry =
        json.optJSONObject("entry")?.let(::cityPortalEntry)?.takeIf { it.id == id && it.title.isNotBlank() }
            ?: throw ApiFailure("The City Guide record could not be verified.")
}

// JSON shapes of the citizen API. Absent keys read as the models' defaults.

private fun <T> jsonObjects(array: JSONArray?, transform: (JSONObject) -> T): List<T> =
    List(array?.length() ?: 0) { index -> array?.optJSONObject(index) }.mapNotNull { it?.let(transform) }

/**
 * Items that are not strings are turned to text by optString, and blank results are dropped. A
 * missing array gives an empty list.
 */
private fun jsonStrings(array: JSONArray?): List<String> =
    List(array?.length() ?: 0) { array?.optString(it).orEmpty() }.filter(String::isNotBlank)

/**
 * Every key is kept, with its value turned to text by optString. A null object gives an empty map.
 */
private fun jsonStringMap(json: JSONObject?): Map<String, String> =
    json?.keys()?.asSequence()?.associateWith { json.optString(it) }.orEmpty()

// Null when the key is absent or not a number, so "no number yet" stays apart from 0.
private fun JSONObject.optionalInt(key: String): Int? =
    (opt(key) as? Number)?.toInt()

/**
 * Tokens may be nested under session or sit at the top level. A blank access or refresh token
 * throws, so a session returned from here always has both.
 */
private fun apiSession(json: JSONObject): ApiSession {
    val values = json.optJSONObject("session") ?: json
    val session = ApiSession(values.optString("access_token"), values.optString("refresh_token"))
    if (session.accessToken.isBlank() || session.refreshToken.isBlank()) {
        throw ApiFailure("MyGenTri did not return a usable sign-in session. Please try again.")
    }
    return session
}

// The same keys SecureSessionStore uses for its account snapshot.
private fun citizenAccount(json: JSONObject?): CitizenAccount {
    // A missing object or a blank email throws. All other fields default to empty strings, false
    // or 0.
    if (json == null || json.optString("email").isBlank()) {
        throw ApiFailure("MyGenTri did not return the account details.")
    }
    return CitizenAccount(
        fullName = json.optString("full_name"),
        email = json.optString("email"),
        pendingEmail = json.optString("pending_email"),
        contactNo = json.optString("contact_no"),
        barangay = json.optString("barangay_name"),
        profilePhotoUrl = json.optString("profile_photo_url"),
        emailVerified = json.optBoolean("email_verified", false),
        id = json.optLong("id", 0L),
    )
}

/**
 * Almost every part defaults when absent. If an account object is present but has no email,
 * citizenAccount throws and the whole dashboard fails to parse.
 */
private fun dashboardFromJson(json: JSONObject): Dashboard {
    val reports = jsonObjects(json.optJSONArray("reports"), ::transparencyReport)
    val actions = jsonObjects(json.optJSONArray("actions"), ::governmentAction)
    // Each key is a barangay name, and its array becomes that barangay's subdivision list with
    // blanks dropped.
    val subdivisions = json.optJSONObject("subdivisions_by_barangay")
    val setup = json.optJSONObject("profile_setup")
    // theme_revision is clamped to at least 0. reportsPage and actionsPage are checked against the
    // reports and actions actually parsed, and become null when they disagree.
    return Dashboard(
        brandTheme = CitizenBrandTheme.fromServerOrNull(json.optString("brand_theme")),
        themeRevision = json.optInt("theme_revision", 0).coerceAtLeast(0),
        account = json.optJSONObject("account")?.let(::citizenAccount),
        barangays = jsonStrings(json.optJSONArray("barangays")),
        subdivisionsByBarangay = subdivisions?.keys()?.asSequence()
            ?.associateWith { jsonStrings(subdivisions.optJSONArray(it)) }.orEmpty(),
        serviceCategories = jsonStrings(json.optJSONArray("service_categories")),
        serviceTypes = jsonStrings(json.optJSONArray("service_types")),
        complaintCategories = jsonStrings(json.optJSONArray("complaint_categories")),
        complaintPriorities = jsonStrings(json.optJSONArray("complaint_priorities")),
        announcements = jsonObjects(json.optJSONArray("announcements")) {
            Announcement(
                id = it.optLong("id", 0L),
                title = it.optString("title"),
                message = it.optString("message"),
                barangay = it.optString("barangay"),
                category = it.optString("category"),
                priority = it.optString("priority"),
                externalUrl = it.optString("external_url"),
                imageUrl = it.optString("image_url"),
            )
        },
        notifications = jsonObjects(json.optJSONArray("notifications")) {
            CitizenNotification(
                key = it.optString("key"),
                type = it.optString("type"),
                title = it.optString("title"),
                message = it.optString("message"),
                reference = it.optString("reference"),
                createdAt = it.optString("created_at"),
                isRead = it.optBoolean("is_read", false),
                targetType = it.optString("target_type"),
                targetId = it.optLong("target_id", 0L),
                status = it.optString("status"),
                destinationScreen = it.optString("destination_screen"),
                destinationHref = it.optString("destination_href"),
                requestKind = it.optString("request_kind"),
            )
        },
        hotlines = jsonObjects(json.optJSONArray("hotlines")) {
            Hotline(
                officeName = it.optString("office_name"),
                category = it.optString("category"),
                contactNo = it.optString("contact_no"),
                notes = it.optString("notes"),
                isEmergency = it.optBoolean("is_emergency", false),
            )
        },
        reports = reports,
        actions = actions,
        requests = jsonObjects(json.optJSONArray("requests"), ::citizenRequest),
        reportsPage = publicRecordPageInfo(json.optJSONObject("reports_page"), reports.size),
        actionsPage = publicRecordPageInfo(json.optJSONObject("actions_page"), actions.size),
        serviceRequestCatalog = CitizenRequestJson.serviceCatalog(json.optJSONObject("service_request_catalog")),
        complaintPrivacyNoticeVersion = json.optString("complaint_privacy_notice_version"),
        complaintLocationContractVersion = json.optInt("complaint_location_contract_version", 0),
        requestPage = CitizenRequestJson.page(json.optJSONObject("request_page")),
        requestCounts = CitizenRequestJson.requestCounts(json.optJSONObject("request_counts")),
        residentEnrollment = json.optJSONObject("resident_enrollment")?.let { task ->
            ResidentEnrollmentTask(
                id = task.optLong("id", 0L),
                reference = task.optString("reference"),
                status = task.optString("status"),
                requestedFields = jsonObjects(task.optJSONArray("requested_fields")) {
                    // Requested fields default to required with a text input, and fields without a
                    // key are dropped.
                    ResidentEnrollmentRequestedField(
                        key = it.optString("key"),
                        label = it.optString("label"),
                        required = it.optBoolean("required", true),
                        inputType = it.optString("input_type", "text"),
                    )
                }.filter { it.key.isNotBlank() },
                correctionNote = task.optString("correction_note"),
                currentValues = jsonStringMap(task.optJSONObject("current_values")),
                correctionRequestedAt = task.optString("correction_requested_at"),
                verificationProgress = residentVerificationProgress(task.optJSONObject("verification_progress")),
                officialResidentNumber = task.optString("official_resident_number"),
            )
        },
        residentEnrollmentDraft = json.optJSONObject("resident_enrollment_draft")?.let(::residentDraftState),
        citywidePushReady = json.optBoolean("citywide_push_ready", false),
        citywidePushProjectId = json.optString("citywide_push_project_id"),
        profileSetup = setup?.let {
            // Without a profile_setup object, the stage is complete_profile with submission off.
            // residentProfileEditorMode then gives FULL_PROFILE, and a verified account's
            // residentRequestAccess gives COMPLETE_PROFILE.
            ResidentProfileSetup(
                stage = it.optString("stage", "complete_profile"),
                status = it.optString("status"),
                canSubmitRequests = it.optBoolean("can_submit_requests", false),
                message = it.optString("message"),
                actionLabel = it.optString("action_label"),
                officialResidentNumber = it.optString("official_resident_number"),
                accountLinkPending = it.optBoolean("account_link_pending", false),
                profileSource = it.optString("profile_source", "resident_enrollment"),
            )
        } ?: ResidentProfileSetup("complete_profile", "", false, "", ""),
    )
}

private fun transparencyReport(json: JSONObject) = TransparencyReport(
    title = json.optString("title"),
    summary = json.optString("summary"),
    reportType = json.optString("report_type"),
    periodLabel = json.optString("period_label"),
    documentUrl = json.optString("document_url"),
    id = json.optLong("id", 0L),
    barangayName = json.optString("barangay_name"),
    publisherName = json.optString("publisher_name"),
    publishedAt = json.optString("published_at"),
)

private fun governmentAction(json: JSONObject) = GovernmentAction(
    title = json.optString("title"),
    status = json.optString("status"),
    publicUpdate = json.optString("public_update"),
    id = json.optLong("id", 0L),
    barangayName = json.optString("barangay_name"),
    updatedAt = json.optString("updated_at"),
)

/**
 * A null json still yields a draft: empty values, empty savedAt, revision 0. hasSavedText follows
 * has_saved_text when present, and otherwise whether any values came back.
 */
private fun residentDraftState(json: JSONObject?): ResidentEnrollmentDraftState {
    val values = jsonStringMap(json?.optJSONObject("values"))
    return ResidentEnrollmentDraftState(
        values = values,
        savedAt = json?.optString("saved_at").orEmpty(),
        revision = json?.optLong("revision", 0L) ?: 0L,
        hasSavedText = json?.optBoolean("has_saved_text", values.isNotEmpty()) ?: values.isNotEmpty(),
    )
}

private fun timelineEvent(json: JSONObject) = RequestTimelineEvent(
    status = json.optString("status"),
    title = json.optString("title"),
    details = json.optString("details"),
    createdAt = json.optString("created_at"),
)

/**
 * Nested complaint and service details are parsed only when their objects are present. Workflow,
 * actions, decision, payment, receipt, compliance and the timeline page are read through
 * CitizenRequestJson.
 */
private fun citizenRequest(json: JSONObject) = CitizenRequest(
    reference = json.optString("reference"),
    title = json.optString("title"),
    status = json.optString("status"),
    createdAt = json.optString("created_at"),
    kind = json.optString("kind"),
    requestGroup = json.optString("request_group"),
    lastEventTitle = json.optString("last_event_title"),
    lastEventDetails = json.optString("last_event_details"),
    lastEventAt = json.optString("last_event_at"),
    timeline = jsonObjects(json.optJSONArray("timeline"), ::timelineEvent),
    complaintDetails = json.optJSONObject("complaint")?.let(::complaintDetails),
    serviceDetails = json.optJSONObject("service")?.let(::serviceDetails),
    workflow = CitizenRequestJson.workflow(json.optJSONObject("workflow")),
    actions = CitizenRequestJson.actions(json.optJSONObject("actions")),
    decision = CitizenRequestJson.decision(json.optJSONObject("decision")),
    payment = CitizenRequestJson.payment(json.optJSONObject("payment")),
    receipt = CitizenRequestJson.receipt(json.optJSONObject("receipt")),
    compliance = CitizenRequestJson.compliance(json.optJSONObject("compliance")),
    timelinePage = CitizenRequestJson.page(json.optJSONObject("timeline_page")),
)

/**
 * row_version defaults to 1 here, not 0. Missing SLA seconds read as 0, and missing list arrays
 * read as empty lists.
 */
private fun complaintDetails(json: JSONObject) = ComplaintDetails(
    barangay = json.optString("barangay"),
    subdivision = json.optString("subdivision"),
    addressLine = json.optString("address_line"),
    landmark = json.optString("landmark"),
    priority = json.optString("priority"),
    description = json.optString("description"),
    intakeChannel = json.optString("intake_channel"),
    incidentTimeStatus = json.optString("incident_time_status"),
    incidentDate = json.optString("incident_date"),
    incidentTime = json.optString("incident_time"),
    rowVersion = json.optInt("row_version", 1),
    dueAt = json.optString("due_at"),
    officeSlaDueAt = json.optString("office_sla_due_at"),
    officeSlaPausedAt = json.optString("office_sla_paused_at"),
    officeSlaRemainingSeconds = json.optLong("office_sla_remaining_seconds", 0L),
    citizenResponseDueAt = json.optString("citizen_response_due_at"),
    correctionRequestedAt = json.optString("correction_requested_at"),
    correctionRespondedAt = json.optString("correction_responded_at"),
    missingFields = jsonStrings(json.optJSONArray("missing_fields")),
    missingEvidence = jsonStrings(json.optJSONArray("missing_evidence")),
    assignedTo = json.optString("assigned_to"),
    assignedAt = json.optString("assigned_at"),
    acknowledgedAt = json.optString("acknowledged_at"),
    acknowledgmentDueAt = json.optString("acknowledgment_due_at"),
    feedbackDueAt = json.optString("feedback_due_at"),
    feedbackResponseType = json.optString("feedback_response_type"),
    privacyNoticeVersion = json.optString("privacy_notice_version"),
    retentionUntil = json.optString("retention_until"),
    retentionBasis = json.optString("retention_basis"),
    messages = jsonObjects(json.optJSONArray("messages")) {
        ComplaintPublicMessage(
            messageType = it.optString("message_type"),
            message = it.optString("message"),
            actorType = it.optString("actor_type"),
            attachmentCount = it.optInt("attachment_count", 0),
            createdAt = it.optString("created_at"),
        )
    },
    attachments = jsonObjects(json.optJSONArray("attachments")) {
        // An attachment whose id is missing or not numeric gets id 0.
        ComplaintAttachmentSummary(it.optInt("id"), it.optString("original_name"), it.optString("mime_type"))
    },
    photos = jsonObjects(json.optJSONArray("photos")) {
        ComplaintPhoto(it.optString("url"), it.optString("original_name"))
    },
)

/**
 * requiredFee turns non-finite numbers into 0.0. Document requirements default to required, status
 * Pending, one file and 10 × 1024 × 1024 = 10,485,760 bytes, and requirements without a key are
 * dropped. A missing booking object gives a default DocumentBookingState, not null.
 */
private fun serviceDetails(json: JSONObject) = ServiceDetails(
    rowVersion = json.optInt("row_version", 1),
    barangay = json.optString("barangay"),
    subdivision = json.optString("subdivision"),
    addressLine = json.optString("address_line"),
    requestCategory = json.optString("request_category"),
    purpose = json.optString("purpose"),
    preferredContact = json.optString("preferred_contact"),
    dueAt = json.optString("due_at"),
    latestPublicUpdate = json.optString("latest_public_update"),
    validationStatus = json.optString("validation_status"),
    inspectionStatus = json.optString("inspection_status"),
    requiredFee = json.optDouble("required_fee", 0.0).takeIf { it.isFinite() } ?: 0.0,
    paymentStatus = json.optString("payment_status"),
    canUploadDocuments = json.optBoolean("can_upload_documents", false),
    canProvideInformation = json.optBoolean("can_provide_information", false),
    canCorrectApplication = json.optBoolean("can_correct_application", false),
    canCancel = json.optBoolean("can_cancel", false),
    canConfirmCompleted = json.optBoolean("can_confirm_completed", false),
    canDispute = json.optBoolean("can_dispute", false),
    correctionFields = jsonObjects(json.optJSONArray("correction_fields")) {
        // Correction fields default to type text, not required, and a 500-character limit. Fields
        // without a key or a label are dropped.
        ServiceCorrectionField(
            key = it.optString("key"),
            label = it.optString("label"),
            type = it.optString("type", "text"),
            required = it.optBoolean("required", false),
            options = jsonStrings(it.optJSONArray("options")),
            maxLength = it.optInt("max_length", 500),
            value = it.optString("value"),
        )
    }.filter { it.key.isNotBlank() && it.label.isNotBlank() },
    documents = jsonObjects(json.optJSONArray("documents")) { requirement ->
        ServiceDocumentRequirement(
            requirementKey = requirement.optString("requirement_key"),
            label = requirement.optString("label"),
            instructions = requirement.optString("instructions"),
            required = requirement.optBoolean("required", true),
            status = requirement.optString("status", "Pending"),
            statusReason = requirement.optString("status_reason"),
            maxFiles = requirement.optInt("max_files", 1),
            maxFileSizeBytes = requirement.optLong("max_file_size_bytes", 10L * 1024L * 1024L),
            allowedMimeTypes = jsonStrings(requirement.optJSONArray("allowed_mime_types")),
            attachments = jsonObjects(requirement.optJSONArray("attachments")) {
                ServiceDocumentAttachment(
                    id = it.optInt("id"),
                    originalName = it.optString("original_name"),
                    mimeType = it.optString("mime_type"),
                    status = it.optString("status"),
                    reviewNotes = it.optString("review_notes"),
                )
            },
        )
    }.filter { it.requirementKey.isNotBlank() },
    fields = jsonObjects(json.optJSONArray("fields")) { RequestDetailField(it.optString("label"), it.optString("value")) },
    nextAction = json.optString("next_action"),
    claimCode = json.optString("claim_code"),
    documentUrl = json.optString("document_url"),
    verificationUrl = json.optString("verification_url"),
    appointment = json.optJSONObject("appointment")?.let(::appointmentPass),
    serviceCode = json.optString("service_code"),
    booking = json.optJSONObject("booking")?.let { booking ->
        DocumentBookingState(
            appointmentRequired = booking.optBoolean("appointment_required", false),
            appointmentStage = booking.optString("appointment_stage"),
            eligibleToBook = booking.optBoolean("eligible_to_book", false),
            canBook = booking.optBoolean("can_book", false),
            hasActiveAppointment = booking.optBoolean("has_active_appointment", false),
            waitlist = booking.optJSONObject("waitlist")?.let {
                // position stays null when absent, so an unknown place in the waitlist is not
                // shown as 0.
                DocumentWaitlistState(
                    id = it.optLong("id", 0L),
                    status = it.optString("status"),
                    date = it.optString("date"),
                    sessionCode = it.optString("session_code"),
                    position = it.optionalInt("position"),
                    offerExpiresAt = it.optString("offer_expires_at"),
                    rowVersion = it.optInt("row_version", 0),
                )
            },
        )
    } ?: DocumentBookingState(),
    paymentMessage = json.optString("payment_message"),
    csmResponse = json.optJSONObject("csm_response")?.let {
        // A missing rating reads as 0, next to an empty submission time.
        DocumentCsmResponse(it.optInt("overall_rating", 0), it.optString("submitted_at"))
    },
    pickupFollowUpMessage = json.optString("pickup_follow_up_message"),
    pickupReminderLevel = json.optString("pickup_reminder_level"),
    pickupReadyAt = json.optString("pickup_ready_at"),
)

/**
 * status defaults to Confirmed when absent, and the reschedule and cancel permissions default to
 * false.
 */
private fun appointmentPass(json: JSONObject) = DocumentAppointmentPass(
    reference = json.optString("reference"),
    date = json.optString("date"),
    dateLabel = json.optString("date_label"),
    sessionCode = json.optString("session_code"),
    sessionLabel = json.optString("session_label"),
    startsAt = json.optString("starts_at"),
    endsAt = json.optString("ends_at"),
    officeName = json.optString("office_name"),
    officeAddress = json.optString("office_address"),
    status = json.optString("status", "Confirmed"),
    queueNumber = json.optString("queue_number"),
    counterCode = json.optString("counter_code"),
    isWaitlistOffer = json.optBoolean("is_waitlist_offer", false),
    offerExpiresAt = json.optString("offer_expires_at"),
    qrPayload = json.optString("qr_payload"),
    canReschedule = json.optBoolean("can_reschedule", false),
    canCancel = json.optBoolean("can_cancel", false),
)

/**
 * Both epoch values read 0 when absent, and the other fields read as empty strings.
 */
private fun appointmentHold(json: JSONObject) = ServiceAppointmentHoldV2(
    holdReference = json.optString("hold_reference"),
    holdToken = json.optString("hold_token"),
    catalogVersion = json.optString("catalog_version"),
    serviceCode = json.optString("service_code"),
    serviceDate = json.optString("service_date"),
    sessionCode = json.optString("session_code"),
    sessionLabel = json.optString("session_label"),
    holdExpiresAt = json.optString("hold_expires_at"),
    holdExpiresAtEpoch = json.optLong("hold_expires_at_epoch", 0L),
    serverTimeEpoch = json.optLong("server_time_epoch", 0L),
)

/**
 * Availability may be nested under availability or sit at the top level. A blank timezone falls
 * back to a fixed zone id, and sessions default to status available with no waitlist and 0
 * capacity and remaining.
 */
private fun appointmentAvailability(json: JSONObject): DocumentAppointmentAvailability {
    val values = json.optJSONObject("availability") ?: json
    return DocumentAppointmentAvailability(
        barangay = values.optString("barangay"),
        serviceCode = values.optString("service_code"),
        generatedAt = values.optString("generated_at"),
        catalogVersion = values.optString("catalog_version"),
        serverTimeEpoch = values.optLong("server_time_epoch", 0L),
        slotHoldMinutes = values.optInt("slot_hold_minutes", 0),
        timezone = values.optString("timezone").ifBlank { "Asia/Manila" },
        bookingNotice = values.optString("booking_notice"),
        sessions = jsonObjects(values.optJSONArray("sessions")) {
            DocumentAppointmentSession(
                date = it.optString("date"),
                dateLabel = it.optString("date_label"),
                sessionCode = it.optString("session_code"),
                sessionLabel = it.optString("session_label"),
                startsAt = it.optString("starts_at"),
                endsAt = it.optString("ends_at"),
                capacity = it.optInt("capacity", 0),
                remaining = it.optInt("remaining", 0),
                status = it.optString("status", "available"),
                allowWaitlist = it.optBoolean("allow_waitlist", false),
                availabilityExpiresAtEpoch = it.optLong("availability_expires_at_epoch", 0L),
                availabilityToken = it.optString("availability_token"),
            )
        },
        activeHold = values.optJSONObject("active_hold")?.let(::appointmentHold),
    )
}

/**
 * duplicate_replay reads false when absent, and appointment is null unless the reply carries an
 * appointment object.
 */
private fun appointmentActionResult(json: JSONObject) = DocumentAppointmentActionResult(
    message = json.optString("message"),
    nextAction = json.optString("next_action"),
    duplicateReplay = json.optBoolean("duplicate_replay", false),
    appointment = json.optJSONObject("appointment")?.let(::appointmentPass),
)

/**
 * Fields come from a nested request object when there is one. message then falls back to the outer
 * reply's message, and a blank intake channel gets a fixed label.
 */
private fun documentSubmissionResult(json: JSONObject): DocumentSubmissionResult {
    val values = json.optJSONObject("request") ?: json
    return DocumentSubmissionResult(
        reference = values.optString("reference"),
        message = values.optString("message").ifBlank { json.optString("message") },
        status = values.optString("status"),
        intakeChannel = values.optString("intake_channel").ifBlank { "MyGenTri APK" },
        nextAction = values.optString("next_action"),
        claimCode = values.optString("claim_code"),
        paymentStatus = values.optString("payment_status"),
        duplicateReplay = values.optBoolean("duplicate_replay", false),
        appointment = values.optJSONObject("appointment")?.let(::appointmentPass),
    )
}

/**
 * The catalog may be nested under catalog. Services without a code or a name are dropped, and a
 * blank timezone gets a fixed zone id.
 */
private fun documentCatalog(json: JSONObject): DocumentServiceCatalog {
    val values = json.optJSONObject("catalog") ?: json
    return DocumentServiceCatalog(
        version = values.optString("version"),
        barangay = values.optString("barangay"),
        officeName = values.optString("office_name"),
        officeAddress = values.optString("office_address"),
        timezone = values.optString("timezone").ifBlank { "Asia/Manila" },
        generatedAt = values.optString("generated_at"),
        services = jsonObjects(values.optJSONArray("services"), ::documentService)
            .filter { it.code.isNotBlank() && it.name.isNotBlank() },
    )
}

/**
 * defaults, a definition with empty code and name, supplies the fallbacks for blank category,
 * booking timing, application-for options and representative authority code. A fee that is
 * negative or not finite becomes 0.0, and a blank currency gets a fixed code.
 */
private fun documentService(json: JSONObject): DocumentServiceDefinition {
    val defaults = DocumentServiceDefinition(code = "", name = "")
    val privacy = json.optJSONObject("privacy_notice")
    val charter = json.optJSONObject("citizens_charter")
    return DocumentServiceDefinition(
        code = json.optString("code"),
        name = json.optString("name"),
        serviceType = json.optString("service_type"),
        description = json.optString("description"),
        category = json.optString("category").ifBlank { defaults.category },
        purposes = jsonStrings(json.optJSONArray("purposes")),
        purposeRequired = json.optBoolean("purpose_required", true),
        requirements = jsonObjects(json.optJSONArray("requirements")) {
            // base holds the model's defaults for accepted MIME types, file count and byte limit,
            // which a requirement keeps when the reply omits them.
            val base = DocumentRequirementDefinition(code = "", label = "")
            DocumentRequirementDefinition(
                code = it.optString("code"),
                label = it.optString("label"),
                description = it.optString("description"),
                required = it.optBoolean("required", true),
                uploadRequired = it.optBoolean("upload_required", true),
                acceptedMimeTypes = jsonStrings(it.optJSONArray("accepted_mime_types")).ifEmpty { base.acceptedMimeTypes },
                maxFiles = it.optInt("max_files", base.maxFiles),
                maxBytes = it.optLong("max_bytes", base.maxBytes),
                allowCamera = it.optBoolean("allow_camera", true),
                allowGallery = it.optBoolean("allow_gallery", true),
                allowPdf = it.optBoolean("allow_pdf", true),
            )
        }.filter { it.code.isNotBlank() && it.label.isNotBlank() },
        formFields = jsonObjects(json.optJSONArray("form_fields")) {
            DocumentFormFieldDefinition(
                code = it.optString("code"),
                label = it.optString("label"),
                type = DocumentFieldType.fromWire(it.optString("type")),
                required = it.optBoolean("required", false),
                placeholder = it.optString("placeholder"),
                helpText = it.optString("help_text"),
                options = jsonStrings(it.optJSONArray("options")),
                maxLength = it.optInt("max_length", 500),
            )
        }.filter { it.code.isNotBlank() && it.label.isNotBlank() },
        feeAmount = json.optDouble("fee_amount", 0.0).takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
        currency = json.optString("currency").ifBlank { "PHP" },
        feeLabel = json.optString("fee_label"),
        feeNote = json.optString("fee_note"),
        processingTime = json.optString("processing_time"),
        validity = json.optString("validity"),
        appointmentStage = DocumentAppointmentStage.fromWire(json.optString("appointment_stage")),
        appointmentBookingTiming = json.optString("appointment_booking_timing").ifBlank { defaults.appointmentBookingTiming },
        appointmentInstructions = json.optString("appointment_instructions"),
        applicationForOptions = jsonStrings(json.optJSONArray("application_for_options")).ifEmpty { defaults.applicationForOptions },
        representativeAuthorityCode = json.optString("representative_authority_code").ifBlank { defaults.representativeAuthorityCode },
        privacyNotice = DocumentPrivacyNotice(
            version = privacy?.optString("version").orEmpty(),
            title = privacy?.optString("title").orEmpty(),
            lawfulBasis = privacy?.optString("lawful_basis").orEmpty(),
            personalInformationController = privacy?.optString("personal_information_controller").orEmpty(),
            dpoName = privacy?.optString("dpo_name").orEmpty(),
            dpoContact = privacy?.optString("dpo_contact").orEmpty(),
            recipients = privacy?.optString("recipients").orEmpty(),
            retentionPeriod = privacy?.optString("retention_period").orEmpty(),
            retentionAuthority = privacy?.optString("retention_authority").orEmpty(),
            destructionMethod = privacy?.optString("destruction_method").orEmpty(),
            dataSubjectRequest = privacy?.optString("data_subject_request").orEmpty(),
            breachContact = privacy?.optString("breach_contact").orEmpty(),
        ),
        citizensCharter = DocumentCitizensCharter(
            classification = charter?.optString("classification").orEmpty(),
            whoMayAvail = charter?.optString("who_may_avail").orEmpty(),
            reference = charter?.optString("reference").orEmpty(),
            stepCount = charter?.optInt("step_count", 0) ?: 0,
            complaintProcedure = charter?.optString("complaint_procedure").orEmpty(),
            antiFixerNotice = charter?.optString("anti_fixer_notice").orEmpty(),
        ),
        businessClearanceMode = json.optString("business_clearance_mode"),
        specialProgram = json.optString("special_program"),
        paymentOptions = jsonObjects(json.optJSONArray("payment_options")) {
            // Payment options are enabled unless the reply says otherwise, and options without a
            // code are dropped.
            DocumentPaymentOption(it.optString("code"), it.optString("label"), it.optString("description"), it.optBoolean("enabled", true))
        }.filter { it.code.isNotBlank() },
        maxTotalAttachmentBytes = json.optLong("max_total_attachment_bytes", defaults.maxTotalAttachmentBytes),
        active = json.optBoolean("active", true),
    )
}

/**
 * Each evidence item carries its bytes inline as base64, so the body grows with the attachments.
 */
private fun evidenceJson(evidence: List<ComplaintEvidence>): JSONArray = JSONArray(evidence.map {
    JSONObject()
        .put("original_name", it.originalName)
        .put("mime_type", it.mimeType)
        .put("base64_data", it.base64Data)
        .put("requirement_key", it.requirementKey)
        .put("size_bytes", it.sizeBytes)
})

/**
 * Like evidenceJson, but keyed by requirement_code, with a display name and a sha256 for each
 * file.
 */
private fun documentAttachmentJson(attachment: DocumentApplicationAttachment): JSONObject = JSONObject()
    .put("requirement_code", attachment.requirementCode)
    .put("display_name", attachment.displayName)
    .put("mime_type", attachment.mimeType)
    .put("size_bytes", attachment.sizeBytes)
    .put("sha256", attachment.sha256)
    .put("base64_data", attachment.base64Data)

/**
 * Same fields in the same order as precheckIdentityKey, but here values are sent untrimmed and the
 * three flags stay JSON booleans instead of text.
 */
private fun residentIdentityJson(identity: ResidentEnrollmentIdentity): JSONObject = JSONObject(mapOf(
    "first_name" to identity.firstName,
    "middle_name" to identity.middleName,
    "last_name" to identity.lastName,
    "suffix" to identity.suffix,
    "birth_date" to identity.birthDate,
    "sex" to identity.sex,
    "civil_status" to identity.civilStatus,
    "barangay" to identity.barangay,
    "registered_locality" to identity.registeredLocality,
    "address_line" to identity.addressLine,
    "street" to identity.street,
    "household_mode" to identity.householdMode,
    "household_selection_token" to identity.householdSelectionToken,
    "relationship_to_head" to identity.relationshipToHead,
    "blk_lot" to identity.blkLot,
    "landmark" to identity.landmark,
    "occupation" to identity.occupation,
    "email" to identity.email,
    "education_level" to identity.educationLevel,
    "voter_status" to identity.voterStatus,
    "sexual_orientation" to identity.sexualOrientation,
    "sensitive_demographics_collection_source" to identity.sensitiveDemographicsCollectionSource,
    "sensitive_demographics_reference" to identity.sensitiveDemographicsReference,
    "privacy_level" to identity.privacyLevel,
    "membership_effective_date" to identity.membershipEffectiveDate,
    "membership_reference" to identity.membershipReference,
    "membership_reason" to identity.membershipReason,
    "citizen_notes" to identity.citizenNotes,
    "classification_claims_json" to identity.classificationClaimsJson,
    "population_assessments_json" to identity.populationAssessmentsJson,
    "residency_validation_method" to identity.residencyValidationMethod,
    "residency_validation_reference" to identity.residencyValidationReference,
    "request_residency_validation" to identity.requestResidencyValidation,
    "location_latitude" to identity.locationLatitude,
    "location_longitude" to identity.locationLongitude,
    "location_accuracy_meters" to identity.locationAccuracyMeters,
    "location_source" to identity.locationSource,
    "location_zoom" to identity.locationZoom,
    "location_confirmed" to identity.locationConfirmed,
    "location_changed" to identity.locationChanged,
    "location_validation_token" to identity.locationValidationToken,
    "manual_address_attestation_reason" to identity.manualAddressAttestationReason,
))

/**
 * A null locationMockReported is written as JSONObject.NULL, so the key stays in the body with a
 * null value.
 */
private fun submissionContextJson(context: ResidentSubmissionContext): JSONObject = JSONObject()
    .put("device_id", context.deviceId)
    .put("device_manufacturer", context.deviceManufacturer)
    .put("device_model", context.deviceModel)
    .put("os_name", context.osName)
    .put("os_version", context.osVersion)
    .put("app_version", context.appVersion)
    .put("app_build", context.appBuild)
    .put("client_captured_at", context.clientCapturedAt)
    .put("timezone_offset_minutes", context.timezoneOffsetMinutes)
    .put("location_permission", context.locationPermission)
    .put("location_status", context.locationStatus)
    .put("location_latitude", context.locationLatitude)
    .put("location_longitude", context.locationLongitude)
    .put("location_accuracy_meters", context.locationAccuracyMeters)
    .put("location_source", context.locationSource)
    .put("location_captured_at", context.locationCapturedAt)
    .put("location_mock_reported", context.locationMockReported ?: JSONObject.NULL)
