// Stand-in for the MyDasma backend, which can't be had here: the request-tracking actions of the
// replacement api.php (request pages with cursors, one request, timeline pages, citizen actions,
// service request updates, complaint feedback, document rating) and the pages serving complaint
// photos and submitted evidence. Each request keeps its row version, timeline details, evidence
// and follow-ups here; actions are checked against its status and row version.
package com.telberel.mydasma.stubs

import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class StubRequestFile(val id: Long, val name: String, val mimeType: String, val bytes: ByteArray, val action: String, val createdAt: String)

/** What the server tracks for one request beside [StubRequest]. */
class StubRequestTrack {
    var rowVersion = 1
    /** Details of the request's events, by their index in [StubRequest.events]. */
    val eventDetails = mutableMapOf<Int, String>()
    val evidence = mutableListOf<StubRequestFile>()
    val photos = mutableListOf<StubRequestFile>()
    var feedbackDueAt = ""
    var feedbackResponseType = ""
    var csmRating = 0
    var csmSubmittedAt = ""
    var appealStatus = ""
    val corrections = mutableMapOf<String, String>()
    /** Answers already given, by client action id, so a repeated action is not applied twice. */
    val replies = mutableMapOf<String, JSONObject>()
    /** A status the office sets just before the citizen's next action arrives. */
    var statusBeforeNextAction: String? = null
}

object StubRequestActions {
    const val PAGE_SIZE = 20
    const val TIMELINE_PAGE_SIZE = 5
    private const val PAGES = "https://portal.example/sites/bims/public/"
    private const val UPLOAD_MAX_FILES = 3
    private const val UPLOAD_MAX_FILE_BYTES = 5L * 1024 * 1024
    private val UPLOAD_TYPES get() = JSONArray(listOf("application/pdf", "image/jpeg", "image/png"))
    private val UPLOAD_REQUIREMENTS = mapOf("valid_id" to "Valid ID", "proof_of_address" to "Proof of address")

    fun register(backend: StubBackend) {
        backend.action("citizen_requests", ::requestsPage)
        backend.action("citizen_request", ::oneRequest)
        backend.action("citizen_request_timeline", ::timelinePage)
        backend.action("citizen_request_action", ::citizenAction)
        backend.action("update_service_request", ::updateServiceRequest)
        backend.action("complaint_feedback", ::complaintFeedback)
        backend.action("document_csm", ::documentCsm)
        backend.page("complaint_attachment.php") { call -> serveFile(call) { it.photos } }
        backend.page("citizen_request_evidence.php") { call -> serveFile(call) { it.evidence } }
    }

    private val state: StubState get() = StubBackend.state

    fun track(request: StubRequest): StubRequestTrack = state.requestTracks.getOrPut(request.reference) { StubRequestTrack() }

    // Test and start set-up: what the office does on its side.

    /** The office posts [count] updates to the request. */
    fun addOfficeUpdates(reference: String, count: Int) = synchronized(StubBackend) {
        val request = byReference(reference)
        repeat(count) { addEvent(request, request.status, "Office update ${it + 1}", "Checked by the barangay office.") }
    }

    /** The office changes the request's status, which moves its row version on. */
    fun officeSetsStatus(reference: String, status: String, title: String = "Status changed to $status") = synchronized(StubBackend) {
        val request = byReference(reference)
        request.status = status
        addEvent(request, status, title, "")
        track(request).rowVersion++
        if (status.equals("Resolved", ignoreCase = true) && request.kind == "complaint") {
            track(request).feedbackDueAt = java.time.Instant.ofEpochMilli(state.now() + 7L * 86_400_000).toString().take(10)
        }
    }

    /** The office changes the request while the citizen writes: just before their next action is handled. */
    fun officeSetsStatusBeforeNextAction(reference: String, status: String) = synchronized(StubBackend) {
        track(byReference(reference)).statusBeforeNextAction = status
    }

    fun addEvidence(reference: String, name: String, mimeType: String, bytes: ByteArray) = synchronized(StubBackend) {
        val request = byReference(reference)
        track(request).evidence += StubRequestFile(state.newId(), name, mimeType, bytes, "upload_requirements", state.timestamp())
    }

    fun addPhoto(reference: String, name: String) = synchronized(StubBackend) {
        val request = byReference(reference)
        track(request).photos += StubRequestFile(state.newId(), name, "image/png", onePixelPng(), "", state.timestamp())
    }

    fun track(reference: String): StubRequestTrack = synchronized(StubBackend) { track(byReference(reference)) }

    // The request's JSON, in the shape ApiClient's request parser reads.

    /** The dashboard's row plus what tracking adds: the first timeline page, actions, details. */
    fun requestJson(request: StubRequest): JSONObject {
        val track = track(request)
        val json = StubDashboard.requestJson(request)
        val events = timelineNewestFirst(request)
        json.put("timeline", JSONArray(events.take(TIMELINE_PAGE_SIZE)))
            .put("timeline_page", page(TIMELINE_PAGE_SIZE.toString(), events.size > TIMELINE_PAGE_SIZE, TIMELINE_PAGE_SIZE, events.size))
            .put("actions", JSONObject()
                .put("row_version", track.rowVersion)
                .put("allowed", JSONArray(allowedActions(request)))
                .put("requires_privacy_notice_version", if ("correct_and_resubmit" in allowedActions(request)) state.privacyNoticeVersion else "")
                .put("correction_fields", JSONArray(if ("correct_and_resubmit" in allowedActions(request)) listOf(
                    JSONObject().put("key", "address_line").put("label", "Address").put("required", true)
                        .put("value", track.corrections["address_line"].orEmpty())
                ) else emptyList()))
                .put("attachment_capabilities", JSONObject().put("upload_requirements", JSONObject()
                    .put("supported", true).put("mode", "requirement_evidence").put("requires_requirement_selection", true)
                    .put("max_files", UPLOAD_MAX_FILES).put("max_file_size_bytes", UPLOAD_MAX_FILE_BYTES)
                    .put("max_total_size_bytes", UPLOAD_MAX_FILES * UPLOAD_MAX_FILE_BYTES).put("accepted_mime_types", UPLOAD_TYPES)
                    .put("requirements", JSONArray(UPLOAD_REQUIREMENTS.map { (key, label) ->
                        JSONObject().put("requirement_key", key).put("label", label).put("max_files", 1)
                            .put("max_file_size_bytes", UPLOAD_MAX_FILE_BYTES).put("accepted_mime_types", UPLOAD_TYPES)
                    }))))
                .put("evidence_attachments", JSONArray(track.evidence.map {
                    JSONObject().put("id", it.id).put("action", it.action).put("original_name", it.name)
                        .put("mime_type", it.mimeType).put("file_size", it.bytes.size).put("created_at", it.createdAt)
                        .put("download_url", "${PAGES}citizen_request_evidence.php?id=${it.id}")
                })))
        if (request.kind == "complaint") {
            val complaint = json.optJSONObject("complaint") ?: JSONObject()
            json.put("complaint", complaint
                .put("row_version", track.rowVersion)
                .put("description", complaint.optString("description").ifEmpty { request.title })
                .put("feedback_due_at", track.feedbackDueAt)
                .put("feedback_response_type", track.feedbackResponseType)
                .put("photos", JSONArray(track.photos.map {
                    JSONObject().put("url", "${PAGES}complaint_attachment.php?id=${it.id}").put("original_name", it.name)
                })))
        } else {
            val service = json.optJSONObject("service") ?: JSONObject()
            service.put("row_version", track.rowVersion)
                .put("purpose", service.optString("purpose").ifEmpty { request.title })
                .put("can_cancel", status(request) in setOf("submitted", "under review"))
                .put("can_provide_information", status(request) == "needs information")
            if (track.csmRating > 0) {
                service.put("csm_response", JSONObject().put("overall_rating", track.csmRating).put("submitted_at", track.csmSubmittedAt))
            }
            json.put("service", service)
        }
        if (status(request) == "rejected") {
            json.put("decision", JSONObject().put("code", "denied").put("label", "Request denied")
                .put("reason", "The submitted documents did not match the records.")
                .put("can_appeal", track.appealStatus.isEmpty()).put("appeal_status", track.appealStatus))
        }
        return json
    }

    private fun status(request: StubRequest) = request.status.trim().lowercase(Locale.ROOT)

    /** What the citizen may do in each status. */
    fun allowedActions(request: StubRequest): List<String> = when (status(request)) {
        "submitted", "received", "under review", "assigned", "in progress" -> listOf("reply", "follow_up", "withdraw")
        "needs information", "returned for correction", "needs correction" ->
            listOf("reply", "add_information", "correct_and_resubmit", "withdraw") +
                if (request.kind == "service") listOf("upload_requirements") else emptyList()
        "resolved" -> listOf("reopen", "accept_and_close")
        "rejected", "denied" -> if (track(request).appealStatus.isEmpty()) listOf("appeal") else emptyList()
        else -> emptyList()
    }

    private fun timelineNewestFirst(request: StubRequest): List<JSONObject> {
        val details = track(request).eventDetails
        return request.events.mapIndexed { index, (status, title, at) ->
            JSONObject().put("status", status).put("title", title).put("details", details[index].orEmpty()).put("created_at", at)
        }.asReversed()
    }

    private fun page(cursor: String, hasMore: Boolean, size: Int, total: Int): JSONObject = JSONObject()
        .put("next_cursor", if (hasMore) cursor else "").put("has_more", hasMore).put("page_size", size).put("total_items", total)

    private fun addEvent(request: StubRequest, status: String, title: String, details: String) {
        request.events += Triple(status, title, state.timestamp())
        if (details.isNotEmpty()) track(request).eventDetails[request.events.lastIndex] = details
    }

    private fun byReference(reference: String): StubRequest =
        state.requests.firstOrNull { it.reference == reference } ?: throw IllegalArgumentException("No request $reference")

    private fun ownRequest(call: StubCall, reference: String): StubRequest {
        val account = StubAuthActions.requireAccount(call)
        return state.requests.firstOrNull { it.reference == reference.trim() && it.accountId == account.id }
            ?: throw StubRejection(404, "The request could not be found.", "request_not_found")
    }

    // The actions.

    private fun requestsPage(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val own = state.requests.filter { it.accountId == account.id }.asReversed()
        val group = call.text("group").trim().lowercase(Locale.ROOT)
        val words = call.text("q").trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val matching = own.filter { request ->
            (group.isEmpty() || request.kind == group) &&
                words.all { word -> listOf(request.reference, request.title, request.status).any { it.lowercase(Locale.ROOT).contains(word) } }
        }
        // The cursor is the reference of the last row the app holds.
        val cursor = call.text("cursor")
        val start = if (cursor.isEmpty()) 0 else matching.indexOfFirst { it.reference == cursor }.takeIf { it >= 0 }?.plus(1)
            ?: throw StubRejection(400, "The list changed. Search again to see your requests.", "invalid_cursor")
        val rows = matching.drop(start).take(PAGE_SIZE)
        val hasMore = start + rows.size < matching.size
        return StubReply.ok(
            "requests" to JSONArray(rows.map(::requestJson)),
            "page" to page(rows.lastOrNull()?.reference.orEmpty(), hasMore, PAGE_SIZE, matching.size),
            "request_counts" to JSONObject().put("complaint", own.count { it.kind == "complaint" }).put("service", own.count { it.kind == "service" }),
        )
    }

    private fun oneRequest(call: StubCall): StubReply = StubReply.ok("request" to requestJson(ownRequest(call, call.text("reference"))))

    private fun timelinePage(call: StubCall): StubReply {
        val request = ownRequest(call, call.text("reference"))
        val events = timelineNewestFirst(request)
        val start = call.text("cursor").toIntOrNull()?.takeIf { it in 0..events.size }
            ?: throw StubRejection(400, "The timeline cursor is not valid.", "invalid_cursor")
        val rows = events.drop(start).take(TIMELINE_PAGE_SIZE)
        val next = start + rows.size
        return StubReply.ok(
            "reference_no" to request.reference,
            "events" to JSONArray(rows),
            "page" to page(next.toString(), next < events.size, TIMELINE_PAGE_SIZE, events.size),
        )
    }

    /** A row version other than the current one means the citizen acted on an old view. */
    private fun requireRowVersion(track: StubRequestTrack, sent: Int) {
        if (sent != track.rowVersion) {
            throw StubRejection(409, "This request changed since you opened it. Reload it to see the latest status.", "row_version_conflict")
        }
    }

    private fun citizenAction(call: StubCall): StubReply {
        val body = call.body
        val request = ownRequest(call, body.optString("reference_no"))
        val track = track(request)
        val actionId = body.optString("client_action_id").trim()
        if (actionId.isEmpty()) throw StubRejection(422, "The action is missing its id.", "client_action_id_required")
        track.replies[actionId]?.let { return StubReply.ok(JSONObject(it.toString()).put("replayed", true)) }
        if (body.optString("request_kind") != request.kind) throw StubRejection(422, "The request type does not match.", "request_kind_mismatch")
        track.statusBeforeNextAction?.let { status ->
            track.statusBeforeNextAction = null
            officeSetsStatus(request.reference, status)
        }
        requireRowVersion(track, body.optInt("row_version", -1))
        val action = body.optString("request_action").trim().lowercase(Locale.ROOT)
        if (action !in allowedActions(request)) {
            throw StubRejection(422, "This action is not available for the request now.", "action_not_allowed")
        }
        val message = body.optString("message").trim()
        if (action in setOf("reply", "follow_up", "add_information", "appeal", "reopen") && message.isEmpty()) {
            throw StubRejection(422, "Write a message for the office.", "message_required")
        }
        val files = (0 until (body.optJSONArray("attachments")?.length() ?: 0)).map { body.getJSONArray("attachments").getJSONObject(it) }
        if (action == "upload_requirements") {
            if (files.isEmpty() || files.size > UPLOAD_MAX_FILES) throw StubRejection(422, "Attach one to $UPLOAD_MAX_FILES files.", "attachments_required")
            files.forEach { file ->
                val bytes = java.util.Base64.getDecoder().decode(file.optString("base64_data"))
                if (bytes.isEmpty() || bytes.size > UPLOAD_MAX_FILE_BYTES) throw StubRejection(422, "A file is empty or too large.", "attachment_too_large")
                if (file.optString("requirement_key") !in UPLOAD_REQUIREMENTS) {
                    throw StubRejection(422, "Choose which requirement each file is for.", "requirement_key_required")
                }
                track.evidence += StubRequestFile(state.newId(), file.optString("original_name"), file.optString("mime_type"), bytes, action, state.timestamp())
            }
        }
        when (action) {
            "upload_requirements" -> addEvent(request, request.status, "Requirements uploaded", message)
            "withdraw" -> { request.status = "Withdrawn"; addEvent(request, "Withdrawn", "Withdrawn by you", message) }
            "reopen" -> { request.status = "In Progress"; addEvent(request, "In Progress", "Reopened by you", message) }
            "accept_and_close" -> { request.status = "Closed"; addEvent(request, "Closed", "Closed after your confirmation", message) }
            "appeal" -> { track.appealStatus = "Filed"; addEvent(request, request.status, "Appeal filed", message) }
            "correct_and_resubmit" -> {
                if (body.optString("privacy_notice_version") != state.privacyNoticeVersion || !body.optBoolean("privacy_consent")) {
                    throw StubRejection(422, "Agree to the current privacy notice to resubmit.", "privacy_consent_required")
                }
                val corrections = body.optJSONObject("corrections") ?: JSONObject()
                corrections.keys().forEach { track.corrections[it] = corrections.optString(it) }
                request.status = "Submitted"
                addEvent(request, "Submitted", "Corrections sent", message)
            }
            else -> addEvent(request, request.status, if (action == "follow_up") "Follow-up from you" else "Your reply", message)
        }
        track.rowVersion++
        val reply = JSONObject().put("message", "Your request was updated.").put("reference_no", request.reference)
            .put("status", request.status).put("row_version", track.rowVersion).put("replayed", false)
        track.replies[actionId] = JSONObject(reply.toString())
        return StubReply.ok(reply)
    }

    private fun updateServiceRequest(call: StubCall): StubReply {
        val request = ownRequest(call, call.body.optString("reference_no"))
        if (request.kind != "service") throw StubRejection(422, "Only service requests can be updated here.", "not_a_service_request")
        val track = track(request)
        // The app's plain updates send no row version; those that do must match.
        call.body.optInt("row_version", 0).takeIf { it > 0 }?.let { requireRowVersion(track, it) }
        val message = call.body.optString("message").trim()
        when (call.body.optString("request_action")) {
            "cancel" -> if (status(request) in setOf("submitted", "under review")) {
                request.status = "Cancelled"
                addEvent(request, "Cancelled", "Cancelled by you", message)
            } else throw StubRejection(422, "This request can no longer be cancelled.", "action_not_allowed")
            "provide_information" -> if (status(request) == "needs information" && message.isNotEmpty()) {
                request.status = "Under Review"
                addEvent(request, "Under Review", "Information sent", message)
            } else throw StubRejection(422, "The office is not waiting for information.", "action_not_allowed")
            else -> throw StubRejection(422, "This update is not available.", "action_not_allowed")
        }
        track.rowVersion++
        return StubReply.ok("message" to "Your service request was updated.")
    }

    private fun complaintFeedback(call: StubCall): StubReply {
        val request = ownRequest(call, call.body.optString("reference_no"))
        val track = track(request)
        if (request.kind != "complaint" || track.feedbackDueAt.isEmpty() || track.feedbackResponseType.isNotEmpty()) {
            throw StubRejection(409, "Feedback is not open for this complaint.", "feedback_closed")
        }
        val type = call.body.optString("response_type")
        if (type !in setOf("satisfied", "not_satisfied")) throw StubRejection(422, "Choose whether the complaint was resolved.", "response_type_invalid")
        track.feedbackResponseType = type
        addEvent(request, request.status, "Your feedback", call.body.optString("message").trim())
        track.rowVersion++
        return StubReply.ok("message" to "Thank you. Your feedback was recorded.")
    }

    private fun documentCsm(call: StubCall): StubReply {
        val request = ownRequest(call, call.body.optString("reference_no"))
        val track = track(request)
        if (request.kind != "service" || status(request) !in setOf("completed", "released") || track.csmRating > 0) {
            throw StubRejection(409, "This request can't be rated now.", "csm_closed")
        }
        val rating = call.body.optInt("overall_rating", 0)
        if (rating !in 1..5) throw StubRejection(422, "Choose a rating from 1 to 5.", "rating_invalid")
        track.csmRating = rating
        track.csmSubmittedAt = state.timestamp()
        return StubReply.ok("message" to "Thank you for rating this service.")
    }

    /** A photo or evidence file, only to the account that owns its request. */
    private fun serveFile(call: StubCall, files: (StubRequestTrack) -> List<StubRequestFile>): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val id = call.query["id"]?.toLongOrNull() ?: throw StubRejection(404, "Not found.", "not_found")
        val file = state.requests.filter { it.accountId == account.id }
            .firstNotNullOfOrNull { request -> files(track(request)).firstOrNull { it.id == id } }
            ?: throw StubRejection(404, "Not found.", "not_found")
        return StubReply(200, "", file.mimeType, bytes = file.bytes)
    }

    /**
     * Every photo added through addPhoto holds this same blank 4×4 PNG, whatever name it is given.
     */
    private fun onePixelPng(): ByteArray {
        val image = java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
