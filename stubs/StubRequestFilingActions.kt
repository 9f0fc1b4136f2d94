// Stand-in for the MyDasma backend, which can't be had here: filing a complaint or a new service
// request, and the appointment times a service request holds (capacity, expiring holds).
package com.telberel.mydasma.stubs

import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** One appointment time of a service: a date and a session with its capacity. */
class StubAppointmentSlot(
    val serviceCode: String,
    val date: String,
    val sessionCode: String,
    val sessionLabel: String,
    var capacity: Int,
    var booked: Int = 0,
    /** Handed out with the availability; a hold must bring it back. */
    val availabilityToken: String,
)

class StubAppointmentHold(
    val reference: String,
    val token: String,
    val accountId: Long,
    val clientActionId: String,
    val slot: StubAppointmentSlot,
    val expiresAtMillis: Long,
    var released: Boolean = false,
    var used: Boolean = false,
)

object StubRequestFilingActions {
    private val imageTypes = setOf("image/jpeg", "image/png", "image/webp", "image/gif")
    private val documentTypes = setOf("application/pdf", "image/jpeg", "image/png", "image/webp")
    private val sessions = listOf("AM" to "Morning, 8 AM to 12 NN", "PM" to "Afternoon, 1 PM to 5 PM")
    private const val SLOT_CAPACITY = 2

    fun register(backend: StubBackend) {
        backend.action("create_complaint", ::createComplaint)
        backend.action("create_service_request", ::createServiceRequest)
        backend.action("service_request_appointment_availability", ::availability)
        backend.action("service_request_appointment_hold", ::hold)
    }

    private val state: StubState get() = StubBackend.state

    /** Other residents take every remaining time of the service, as a busy day does. */
    fun fillAppointmentSlots(serviceCode: String) = synchronized(StubBackend) {
        slotsFor(serviceCode).forEach { it.booked = it.capacity }
    }

    /** Only an approved resident with a verified email may file. */
    private fun requireResident(call: StubCall): StubAccount {
        val account = StubAuthActions.requireAccount(call)
        if (!account.emailVerified || account.residentStatus != "Approved") {
            throw StubRejection(403, "Complete your resident profile and wait for approval before filing requests.", "resident_not_approved")
        }
        return account
    }

    private fun requirePrivacyAndNewSubmission(call: StubCall, account: StubAccount, noticeVersion: String): String {
        if (!call.flag("privacy_consent") || call.text("privacy_notice_version") != noticeVersion) {
            throw StubRejection(422, "Accept the current privacy notice before sending.", "privacy_notice_outdated")
        }
        val submissionId = call.text("client_submission_id").trim()
        if (submissionId.length < 16) throw StubRejection(422, "The submission id is missing.", "missing_submission_id")
        if (!Regex("[0-9a-f]{64}").matches(call.text("payload_sha256"))) {
            throw StubRejection(422, "The submission fingerprint is missing.", "missing_payload_hash")
        }
        // A repeated id is a replay of something already filed, never a second request.
        state.submissionIds[account.id to submissionId]?.let {
            throw StubRejection(409, "This submission was already received as $it.", "duplicate_submission")
        }
        return submissionId
    }

    /** Decoded sizes of the attachments, after checking each one's type and content. */
    private fun attachments(array: JSONArray?, allowed: Set<String>, limit: Int): List<Pair<JSONObject, Int>> {
        val items = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
        if (items.size > limit) throw StubRejection(422, "Attach at most $limit files.", "too_many_files")
        return items.map { item ->
            val bytes = runCatching { Base64.getDecoder().decode(item.optString("base64_data")) }.getOrNull()
            if (item.optString("mime_type") !in allowed || bytes == null || bytes.isEmpty() || bytes.size > 10 * 1024 * 1024) {
                throw StubRejection(422, "${item.optString("original_name").ifBlank { "A file" }} is not an accepted file.", "invalid_attachment")
            }
            item to bytes.size
        }
    }

    private fun createComplaint(call: StubCall): StubReply {
        val account = requireResident(call)
        val submissionId = requirePrivacyAndNewSubmission(call, account, state.privacyNoticeVersion)
        val barangay = call.text("barangay")
        if (barangay !in state.barangays) throw StubRejection(422, "Choose your barangay.", "invalid_barangay")
        if (call.text("incident_location_mode") == "unlisted") {
            if (call.text("reported_area").isBlank() || call.text("landmark").isBlank()) {
                throw StubRejection(422, "Describe the unlisted area and a landmark near it.", "invalid_location")
            }
        } else if (call.text("subdivision").isNotBlank() && call.text("subdivision") !in state.subdivisions[barangay].orEmpty()) {
            throw StubRejection(422, "Choose a subdivision of $barangay or report an unlisted area.", "invalid_subdivision")
        }
        if (call.text("address_line").isBlank()) throw StubRejection(422, "Enter the address of the concern.", "missing_address")
        val category = call.text("category")
        if (category !in state.complaintCategories) throw StubRejection(422, "Choose a complaint category.", "invalid_category")
        if (call.text("priority") !in state.complaintPriorities) throw StubRejection(422, "Choose a priority.", "invalid_priority")
        if (call.text("description").trim().length < 10) throw StubRejection(422, "Describe the concern in at least 10 characters.", "missing_description")
        val photos = attachments(call.body.optJSONArray("photos"), imageTypes, 8)
        val request = state.fileRequest(account, "complaint", category, "Submitted")
        if (photos.isNotEmpty()) request.events += Triple("Submitted", "${photos.size} photo(s) attached", request.createdAt)
        state.submissionIds[account.id to submissionId] = request.reference
        return StubReply.ok("message" to "Complaint ${request.reference} received.", "reference_no" to request.reference)
    }

    private fun createServiceRequest(call: StubCall): StubReply {
        val account = requireResident(call)
        val submissionId = requirePrivacyAndNewSubmission(call, account, state.privacyNoticeVersion)
        if (call.text("catalog_version") != state.catalogVersion) {
            throw StubRejection(422, "The service list changed. Review your request and send it again.", "catalog_changed")
        }
        val service = state.catalog.firstOrNull { it.code == call.text("service_code") }
            ?: throw StubRejection(422, "Choose a service from the list.", "invalid_service")
        if (call.text("barangay") !in state.barangays) throw StubRejection(422, "Choose your barangay.", "invalid_barangay")
        if (!call.flag("requirements_acknowledged")) throw StubRejection(422, "Confirm that you have the requirements.", "requirements_not_acknowledged")
        val details = call.body.optJSONObject("details") ?: JSONObject()
        service.fields.firstOrNull { (key, _) -> details.optString(key).isBlank() }?.let { (_, label) ->
            throw StubRejection(422, "$label is required.", "missing_field")
        }
        val documents = attachments(call.body.optJSONArray("documents"), documentTypes, 8)
        service.requirements.firstOrNull { (code, _) -> documents.none { it.first.optString("requirement_key") == code } }?.let { (_, label) ->
            throw StubRejection(422, "Attach the $label.", "missing_requirement")
        }
        var appointment: StubAppointmentHold? = null
        if (service.appointmentStage == "Application") {
            appointment = state.appointmentHolds.firstOrNull {
                it.reference == call.text("appointment_hold_reference") && it.token == call.text("appointment_hold_token") &&
                    it.accountId == account.id && it.slot.serviceCode == service.code
            }?.takeIf { !it.released && !it.used && it.expiresAtMillis > state.now() }
                ?: throw StubRejection(422, "Your appointment hold has ended. Choose a time again.", "hold_expired")
        }
        val request = state.fileRequest(account, "service", service.name, "Submitted")
        appointment?.let {
            it.used = true
            it.slot.booked += 1
            request.events += Triple("Submitted", "Appointment ${it.slot.date} ${it.slot.sessionLabel}", request.createdAt)
        }
        state.submissionIds[account.id to submissionId] = request.reference
        return StubReply.ok("message" to "Service request ${request.reference} received.", "reference_no" to request.reference)
    }

    private fun appointmentService(call: StubCall): StubCatalogService {
        val service = state.catalog.firstOrNull { it.code == call.text("service_code") && it.appointmentStage.isNotEmpty() }
            ?: throw StubRejection(404, "This service takes no appointments.", "no_appointments")
        if (call.text("catalog_version") != state.catalogVersion) {
            throw StubRejection(422, "The service list changed. Review your request again.", "catalog_changed")
        }
        return service
    }

    /** The next three days' sessions of the service, made as the days come. */
    private fun slotsFor(serviceCode: String): List<StubAppointmentSlot> {
        val today = java.time.Instant.ofEpochMilli(state.now()).atZone(ZoneId.of("Asia/Manila")).toLocalDate()
        return (1L..3L).flatMap { offset ->
            val date = today.plusDays(offset).toString()
            sessions.map { (code, label) ->
                state.appointmentSlots.firstOrNull { it.serviceCode == serviceCode && it.date == date && it.sessionCode == code }
                    ?: StubAppointmentSlot(serviceCode, date, code, label, SLOT_CAPACITY, availabilityToken = state.randomToken(16))
                        .also { state.appointmentSlots += it }
            }
        }
    }

    private fun activeHolds(slot: StubAppointmentSlot) =
        state.appointmentHolds.count { it.slot === slot && !it.released && !it.used && it.expiresAtMillis > state.now() }

    private fun remaining(slot: StubAppointmentSlot) = slot.capacity - slot.booked - activeHolds(slot)

    private fun holdJson(hold: StubAppointmentHold): JSONObject = JSONObject()
        .put("hold_reference", hold.reference)
        .put("hold_token", hold.token)
        .put("catalog_version", state.catalogVersion)
        .put("service_code", hold.slot.serviceCode)
        .put("service_date", hold.slot.date)
        .put("session_code", hold.slot.sessionCode)
        .put("session_label", hold.slot.sessionLabel)
        .put("hold_expires_at", java.time.Instant.ofEpochMilli(hold.expiresAtMillis).toString())
        .put("hold_expires_at_epoch", hold.expiresAtMillis / 1000)
        .put("server_time_epoch", state.now() / 1000)

    private fun availability(call: StubCall): StubReply {
        val account = requireResident(call)
        val service = appointmentService(call)
        val sessionsJson = JSONArray(slotsFor(service.code).map { slot ->
            val left = remaining(slot).coerceAtLeast(0)
            JSONObject()
                .put("date", slot.date)
                .put("date_label", LocalDate.parse(slot.date).let { "${it.dayOfWeek.name.take(3).lowercase().replaceFirstChar(Char::uppercase)} ${it.dayOfMonth} ${it.month.name.take(3).lowercase().replaceFirstChar(Char::uppercase)}" })
                .put("session_code", slot.sessionCode)
                .put("session_label", slot.sessionLabel)
                .put("capacity", slot.capacity)
                .put("remaining", left)
                .put("status", if (left > 0) "available" else "full")
                .put("availability_token", if (left > 0) slot.availabilityToken else "")
        })
        val ownHold = state.appointmentHolds.firstOrNull {
            it.accountId == account.id && it.slot.serviceCode == service.code && !it.released && !it.used && it.expiresAtMillis > state.now()
        }
        return StubReply.ok(JSONObject()
            .put("barangay", call.text("barangay"))
            .put("service_code", service.code)
            .put("catalog_version", state.catalogVersion)
            .put("generated_at", state.timestamp())
            .put("server_time_epoch", state.now() / 1000)
            .put("slot_hold_minutes", state.slotHoldMinutes)
            .put("sessions", sessionsJson)
            .also { json -> ownHold?.let { json.put("active_hold", holdJson(it)) } })
    }

    private fun hold(call: StubCall): StubReply {
        val account = requireResident(call)
        val service = appointmentService(call)
        val clientActionId = call.text("client_action_id")
        // The same action sent again gets the hold it already made.
        state.appointmentHolds.firstOrNull { it.accountId == account.id && clientActionId.isNotBlank() && it.clientActionId == clientActionId }
            ?.let { return StubReply.ok("hold" to holdJson(it)) }
        val slot = slotsFor(service.code).firstOrNull { it.date == call.text("service_date") && it.sessionCode == call.text("session_code") }
            ?: throw StubRejection(422, "Choose an appointment time from the list.", "invalid_session")
        if (call.text("availability_token") != slot.availabilityToken) {
            throw StubRejection(422, "The available times changed. Choose a time again.", "availability_changed")
        }
        // A citizen holds one time at a time: the one being replaced goes back to the others.
        state.appointmentHolds.filter {
            it.accountId == account.id && it.slot.serviceCode == service.code && !it.used &&
                (it.reference == call.text("replace_hold_reference") || it.slot === slot)
        }.forEach { it.released = true }
        if (remaining(slot) <= 0) throw StubRejection(422, "That appointment time is full. Choose another time.", "slot_full")
        val hold = StubAppointmentHold(
            "HOLD-%06d".format(state.newId()), state.randomToken(), account.id, clientActionId, slot,
            state.now() + state.slotHoldMinutes * 60_000L,
        )
        state.appointmentHolds += hold
        return StubReply.ok("hold" to holdJson(hold))
    }
}
