// Stand-in for the MyDasma backend, which can't be had here: resident enrollment on the
// replacement api.php (server drafts with revisions, households per barangay, the pin's boundary
// check, precheck, submission kept by client registration id, status, corrections) and the
// barangay reviewer's decision, which tests and the start set as the server's own operation.
package com.telberel.mydasma.stubs

import java.time.Duration
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object StubResidentActions {
    fun register(backend: StubBackend) {
        backend.action("resident_enrollment_draft", ::loadDraft)
        backend.action("resident_enrollment_draft_save", ::saveDraft)
        backend.action("resident_enrollment_draft_discard", ::discardDraft)
        backend.action("resident_households", ::households)
        backend.action("resident_enrollment_location", ::validateLocation)
        backend.action("resident_enrollment_precheck", ::precheck)
        backend.action("resident_enrollment_submit", ::submit)
        backend.action("resident_enrollment_status", ::status)
        backend.action("resident_enrollment_resubmit", ::resubmit)
    }

    private val state: StubState get() = StubBackend.state

    fun enrollmentOf(account: StubAccount): StubEnrollment? = state.enrollments.lastOrNull { it.accountId == account.id }

    fun requestedFieldsJson(account: StubAccount): JSONArray = JSONArray(enrollmentOf(account)?.requestedFields.orEmpty().map { (key, label) ->
        JSONObject().put("key", key).put("label", label).put("required", true).put("input_type", if (key == "resident_photo") "photo" else "text")
    })

    fun draftJson(state: StubState, account: StubAccount): JSONObject {
        val draft = state.residentDrafts[account.id]
        return JSONObject().put("values", JSONObject(draft?.values.orEmpty())).put("saved_at", draft?.savedAt.orEmpty())
            .put("revision", draft?.revision ?: 0L).put("has_saved_text", draft != null)
    }

    /** The barangay's decision: approve, giving the resident number. */
    @Synchronized
    fun approve(email: String) {
        val account = state.accountByEmail(email) ?: return
        account.residentStatus = "Approved"
        account.officialResidentNumber = "GT-%06d".format(account.id)
        state.notify(account, "resident_enrollment", "Resident profile approved", "You can now file requests.", "resident_setup")
    }

    /** The barangay's decision: ask for these fields (key to label) again, with a note. */
    @Synchronized
    fun requestCorrections(email: String, fields: List<Pair<String, String>>, note: String) {
        val account = state.accountByEmail(email) ?: return
        val enrollment = enrollmentOf(account) ?: return
        enrollment.requestedFields = fields
        enrollment.correctionNote = note
        enrollment.correctionRequestedAt = state.timestamp()
        account.residentStatus = "Needs Citizen Resubmission"
    }

    /** A draft saved from another phone of the same account. */
    @Synchronized
    fun saveDraftElsewhere(email: String, values: Map<String, String>) {
        val account = state.accountByEmail(email) ?: return
        val revision = (state.residentDrafts[account.id]?.revision ?: 0L) + 1
        state.residentDrafts[account.id] = StubResidentDraft(values, state.timestamp(), revision)
    }

    private fun draftConflict(account: StubAccount): StubReply = StubReply(409, JSONObject().put("ok", false)
        .put("error", "Your draft changed on another device. Compare the drafts before saving.")
        .put("code", "draft_conflict").put("draft", draftJson(state, account)).toString())

    private fun loadDraft(call: StubCall): StubReply =
        StubReply.ok("draft" to draftJson(state, StubAuthActions.requireAccount(call)))

    /** A save must name the revision it was typed over; a save over an older one is refused. */
    private fun saveDraft(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val current = state.residentDrafts[account.id]?.revision ?: 0L
        if (call.body.optLong("expected_revision", -1L) != current) return draftConflict(account)
        val values = textValues(call.body.optJSONObject("identity") ?: JSONObject()) +
            listOfNotNull(call.text("contact_no").takeIf { it.isNotBlank() }?.let { "contact_no" to it })
        state.residentDrafts[account.id] = StubResidentDraft(values, state.timestamp(), current + 1)
        return StubReply.ok("draft" to draftJson(state, account), "message" to "Draft saved.")
    }

    private fun discardDraft(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val current = state.residentDrafts[account.id]?.revision ?: 0L
        if (call.body.optLong("expected_revision", -1L) != current) return draftConflict(account)
        state.residentDrafts.remove(account.id)
        return StubReply.ok("message" to "Your saved draft was discarded.")
    }

    private fun households(call: StubCall): StubReply {
        StubAuthActions.requireAccount(call)
        val query = call.text("q").trim()
        if (query.length < 2) throw StubRejection(422, "Type at least two letters of the Head of Family's name.", "query_too_short")
        val found = state.households[call.text("barangay")].orEmpty().filterValues { it.contains(query, ignoreCase = true) }
        return StubReply.ok("households" to JSONArray(found.map { (token, head) ->
            JSONObject().put("selection_token", token).put("head_name", head)
        }))
    }

    /** The city's boundary, and for a device fix an accuracy of 100 m or better. */
    private fun validateLocation(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val latitude = call.text("latitude").toDoubleOrNull()
        val longitude = call.text("longitude").toDoubleOrNull()
        if (call.text("barangay") !in state.barangays) throw StubRejection(422, "Choose your barangay first.", "barangay_required")
        if (latitude == null || longitude == null || latitude !in 14.20..14.45 || longitude !in 120.80..120.95) {
            throw StubRejection(422, "The pin is outside General Trias. Move it to your home.", "outside_boundary")
        }
        if (call.text("source") == "device_gps" && (call.text("accuracy_meters").toDoubleOrNull() ?: Double.MAX_VALUE) > 100.0) {
            throw StubRejection(422, "The device location is not accurate enough. Place the pin by hand.", "inaccurate_fix")
        }
        val token = state.randomToken(18)
        state.locationTokens[token] = account.id
        return StubReply.ok("location_validation_token" to token)
    }

    private fun precheck(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val identity = call.body.optJSONObject("identity") ?: JSONObject()
        if (listOf("first_name", "last_name", "birth_date").any { identity.optString(it).isBlank() }) {
            throw StubRejection(422, "Enter your name and birth date.", "identity_incomplete")
        }
        val duplicate = state.enrollments.any { other ->
            other.accountId != account.id && listOf("first_name", "last_name", "birth_date")
                .all { other.values[it].equals(identity.optString(it), ignoreCase = true) }
        }
        if (duplicate) throw StubRejection(422, "A resident with these details is already registered.", "duplicate_resident")
        val token = state.randomToken(18)
        state.precheckTokens[token] = account.id
        return StubReply.ok("precheck_token" to token)
    }

    /**
     * Kept by client registration id: the same id twice is the same enrollment, answered again and
     * never stored twice.
     */
    private fun submit(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        state.enrollmentSubmitCalls += 1
        val body = call.body
        val registrationId = call.text("client_registration_id")
        state.enrollments.firstOrNull { it.clientRegistrationId == registrationId && it.accountId == account.id }
            ?.let { return StubReply.ok("message" to RECEIVED) }
        val identity = body.optJSONObject("identity") ?: JSONObject()
        if (state.precheckTokens[call.text("precheck_token")] != account.id) throw StubRejection(422, "Check your details again before submitting.", "precheck_invalid")
        if (!body.optBoolean("privacy_consent")) throw StubRejection(422, "Accept the privacy notice to submit.", "privacy_consent_required")
        if (!hasPhoto(call.text("resident_photo_base64"))) throw StubRejection(422, "Take the resident's live photo.", "photo_required")
        val capturedAt = runCatching { Instant.parse(call.text("resident_photo_captured_at")) }.getOrNull()
        if (capturedAt == null || Duration.between(capturedAt, Instant.ofEpochMilli(state.now())).toMinutes() >= 30) {
            throw StubRejection(422, "The live photo is older than 30 minutes. Retake it before submitting.", "photo_stale")
        }
        if (identity.optString("household_mode") == "create_new") {
            if (!hasPhoto(call.text("house_photo_base64"))) throw StubRejection(422, "Take the house exterior photo.", "house_photo_required")
            if (state.locationTokens[identity.optString("location_validation_token")] != account.id) {
                throw StubRejection(422, "Confirm your home's pin again.", "location_unconfirmed")
            }
        } else if (identity.optString("household_selection_token") !in state.households[identity.optString("barangay")].orEmpty()) {
            throw StubRejection(422, "Choose your Head of Family again.", "household_invalid")
        }
        state.enrollments += StubEnrollment(state.newId(), account.id, registrationId, textValues(identity).toMutableMap())
        account.residentStatus = "For Review"
        state.residentDrafts.remove(account.id)
        if (state.loseNextEnrollmentAnswer) {
            state.loseNextEnrollmentAnswer = false
            throw IllegalStateException("answer lost")
        }
        return StubReply.ok("message" to RECEIVED)
    }

    private fun status(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val found = state.enrollments.any { it.clientRegistrationId == call.text("client_registration_id") && it.accountId == account.id }
        return if (found) StubReply.ok("found" to true, "message" to RECEIVED) else StubReply.ok("found" to false)
    }

    /** Only the fields the barangay asked for are taken, all of them, and nothing else. */
    private fun resubmit(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val enrollment = state.enrollments.firstOrNull { it.id == call.body.optLong("enrollment_id") && it.accountId == account.id }
            ?: throw StubRejection(404, "This resident profile was not found.", "not_found")
        if (account.residentStatus != "Needs Citizen Resubmission") throw StubRejection(422, "No corrections are requested.", "not_requested")
        val fields = call.body.optJSONObject("fields") ?: JSONObject()
        val asked = enrollment.requestedFields.map { it.first }.filter { it != "resident_photo" }.toSet()
        if (fields.keys().asSequence().toSet() != asked || asked.any { fields.optString(it).isBlank() }) {
            throw StubRejection(422, "Send exactly the fields your barangay asked for.", "fields_mismatch")
        }
        if ("resident_photo" in enrollment.requestedFields.map { it.first } && !hasPhoto(call.body.optString("resident_photo_base64"))) {
            throw StubRejection(422, "Take a new live photo.", "photo_required")
        }
        asked.forEach { enrollment.values[it] = fields.getString(it) }
        enrollment.requestedFields = emptyList()
        account.residentStatus = "For Review"
        return StubReply.ok("message" to "Your corrections were sent for barangay review.")
    }

    private const val RECEIVED = "Your resident profile was received and is waiting for barangay review."

    /** A photo is any non-empty base64 payload; the real server's image checks are its own. */
    private fun hasPhoto(base64: String): Boolean = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()?.isNotEmpty() == true

    /** The identity's text, under the names the app's phone copy uses. */
    private fun textValues(identity: JSONObject): Map<String, String> = identity.keys().asSequence()
        .filter { identity.opt(it) is String && identity.optString(it).isNotBlank() }
        .associate { (if (it == "barangay") "barangay_name" else it) to identity.optString(it) }
}
