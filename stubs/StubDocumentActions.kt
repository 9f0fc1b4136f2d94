// Stand-in for the MyDasma backend, which can't be had here: the document request actions of the
// replacement api.php (catalog, availability, filing, receipts, appointments, waitlist, queue).
package com.telberel.mydasma.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gives nine api.php action names their handlers on StubBackend, and every handler works on the
 * shared StubBackend.state and its document office. Refusals are thrown as StubRejection. Filing
 * keeps a receipt per client submission id, so a repeated upload replays the first result.
 * Booking, rescheduling, cancelling and waitlist changes pass through once, which replays the
 * stored answer for a repeated client_action_id. A place is granted only with a matching
 * availability token and a remaining count above zero. Freed places go to offerFreedPlace.
 */
object StubDocumentActions {
    fun register(backend: StubBackend) {
        backend.action("document_service_catalog", ::catalog)
        backend.action("document_appointment_availability", ::availability)
        backend.action("create_document_service_request", ::create)
        backend.action("document_submission_receipt", ::receipt)
        backend.action("book_document_appointment", ::book)
        backend.action("reschedule_document_appointment", ::reschedule)
        backend.action("cancel_document_appointment", ::cancel)
        backend.action("document_waitlist", ::waitlist)
        backend.action("document_queue_state", ::queue)
    }

    private val state: StubState get() = StubBackend.state
    private val office: StubDocumentOffice get() = state.documentOffice

    private fun account(call: StubCall): StubAccount = StubAuthActions.requireAccount(call)

    private fun catalog(call: StubCall): StubReply {
        account(call)
        val barangay = call.text("barangay").ifBlank { throw StubRejection(422, "Choose your barangay.", "barangay_required") }
        if (barangay !in state.barangays) throw StubRejection(404, "This barangay has no document office.", "unknown_barangay")
        val notice = JSONObject().put("version", state.privacyNoticeVersion).put("title", "Document request privacy notice")
            .put("lawful_basis", "Public service mandate").put("personal_information_controller", "Barangay $barangay")
            .put("dpo_name", "Barangay Data Protection Officer").put("dpo_contact", "dpo@example.gov.ph")
            .put("recipients", "Barangay records staff").put("retention_period", "5 years")
            .put("retention_authority", "NAP General Records Disposition Schedule").put("destruction_method", "Shredding and secure deletion")
            .put("data_subject_request", "Write to the barangay DPO").put("breach_contact", "dpo@example.gov.ph")
        return StubReply.ok("catalog" to JSONObject()
            .put("version", state.catalogVersion).put("barangay", barangay)
            .put("office_name", "Barangay $barangay Hall").put("office_address", "Barangay Road, $barangay, General Trias")
            .put("services", JSONArray(office.catalog(barangay).map { service ->
                JSONObject().put("code", service.code).put("name", service.name).put("service_type", service.serviceType)
                    .put("description", "Issued by the barangay office.").put("purposes", JSONArray(listOf("Employment", "School", "Bank", "Other")))
                    .put("requirements", JSONArray(service.requirements.map { (code, label) ->
                        JSONObject().put("code", code).put("label", label).put("required", true).put("upload_required", true)
                    }))
                    .put("fee_amount", service.fee).put("fee_label", if (service.fee > 0) "PHP %.2f".format(service.fee) else "Free")
                    .put("processing_time", "1 working day").put("appointment_stage", service.stage)
                    .put("privacy_notice", notice)
                    .put("payment_options", JSONArray(if (service.fee > 0) listOf(
                        JSONObject().put("code", "pay_at_barangay").put("label", "Pay at the barangay"),
                        JSONObject().put("code", "waiver_review").put("label", "Ask for a fee waiver"),
                    ) else emptyList()))
            })))
    }

    private fun sessionsJson(barangay: String): JSONArray = JSONArray(office.sessionDates().flatMap { day ->
        listOf("AM", "PM").map { session ->
            val date = day.toString()
            val remaining = office.remaining(barangay, date, session)
            JSONObject().put("date", date).put("date_label", office.dateLabel(date)).put("session_code", session)
                .put("session_label", office.sessionLabel(session)).put("capacity", office.sessionCapacity)
                .put("remaining", remaining.coerceAtLeast(0)).put("status", if (remaining > 0) "available" else "full")
                .put("allow_waitlist", true)
                .put("availability_token", if (remaining > 0) office.token(barangay, date, session) else "")
        }
    })

    private fun availability(call: StubCall): StubReply {
        account(call)
        val barangay = call.text("barangay")
        val service = office.catalog(barangay).firstOrNull { it.code == call.text("service_code") }
            ?: throw StubRejection(404, "This document is not offered by your barangay.", "unknown_service")
        return StubReply.ok("availability" to JSONObject().put("barangay", barangay).put("service_code", service.code)
            .put("generated_at", state.timestamp()).put("catalog_version", state.catalogVersion)
            .put("sessions", sessionsJson(barangay)))
    }

    /** Throws the 409 the app expects when the place was taken since the app loaded the sessions. */
    private fun requireOpenPlace(barangay: String, date: String, session: String, token: String) {
        if (date.isBlank() || session.isBlank()) throw StubRejection(422, "Choose an appointment date and AM or PM session.", "appointment_required")
        if (token != office.token(barangay, date, session) || office.remaining(barangay, date, session) <= 0) {
            throw StubRejection(409, "The appointment slot you chose is already full. Choose another session.", "slot_taken")
        }
    }

    private fun newAppointment(request: StubDocumentRequest, date: String, session: String): StubDocumentAppointment {
        val id = state.newId()
        return StubDocumentAppointment("APT-%06d".format(id), request.reference, request.barangay, date, session, id)
            .also { office.appointments += it }
    }

    fun appointmentJson(appointment: StubDocumentAppointment): JSONObject {
        val number = office.activeAppointments(appointment.barangay, appointment.date, appointment.sessionCode)
            .sortedBy { it.order }.indexOf(appointment) + 1
        return JSONObject().put("reference", appointment.reference).put("date", appointment.date)
            .put("date_label", office.dateLabel(appointment.date)).put("session_code", appointment.sessionCode)
            .put("session_label", office.sessionLabel(appointment.sessionCode))
            .put("office_name", "Barangay ${appointment.barangay} Hall").put("status", appointment.status)
            .put("queue_number", if (number > 0) "${appointment.sessionCode}-%03d".format(number) else "")
            .put("qr_payload", "MYDASMA:${appointment.reference}")
            .put("can_reschedule", appointment.status == "Confirmed").put("can_cancel", appointment.status == "Confirmed")
    }

    private fun activeAppointment(reference: String) =
        office.appointments.firstOrNull { it.requestReference == reference && it.status == "Confirmed" }

    private fun resultJson(request: StubDocumentRequest, replay: Boolean): JSONObject {
        val filed = state.requests.first { it.reference == request.reference }
        return JSONObject().put("reference", request.reference).put("status", filed.status)
            .put("message", "Your ${request.service.name} request was received.")
            .put("next_action", if (request.service.stage == "application") "Come to the barangay hall on your appointment." else "Wait for the barangay to review your request.")
            .put("claim_code", request.claimCode).put("payment_status", if (request.service.fee > 0) "Unpaid" else "Not required")
            .put("duplicate_replay", replay)
            .also { json -> activeAppointment(request.reference)?.let { json.put("appointment", appointmentJson(it)) } }
    }

    private fun create(call: StubCall): StubReply {
        val account = account(call)
        val body = call.body
        val clientId = body.optString("client_submission_id").ifBlank { throw StubRejection(422, "The submission id is missing.", "client_id_required") }
        office.receipts[clientId]?.let { receipt ->
            if (receipt.accountId != account.id) throw StubRejection(409, "This submission id belongs to another account.", "client_id_taken")
            if (receipt.state == "closed") throw StubRejection(409, "This upload was closed. Review your request and submit again.", "submission_closed")
            return StubReply.ok("request" to resultJson(office.requests.getValue(receipt.requestReference), true))
        }
        if (body.optString("catalog_version") != state.catalogVersion) {
            throw StubRejection(409, "The document catalog changed. Review your request again.", "catalog_changed")
        }
        val barangay = body.optString("barangay")
        val service = office.catalog(barangay).firstOrNull { it.code == body.optString("service_code") }
            ?: throw StubRejection(409, "The selected document changed. Choose it again.", "service_changed")
        if (!body.optBoolean("privacy_consent")) throw StubRejection(422, "Accept the privacy notice to continue.", "privacy_required")
        val attached = (0 until (body.optJSONArray("attachments")?.length() ?: 0))
            .map { body.getJSONArray("attachments").getJSONObject(it) }
            .filter { it.optString("base64_data").isNotBlank() }
            .map { it.optString("requirement_code") }.toSet()
        service.requirements.firstOrNull { it.first !in attached }?.let { throw StubRejection(422, "Attach ${it.second}.", "attachment_required") }
        val date = body.optString("appointment_date")
        val session = body.optString("appointment_session")
        if (service.stage == "application") requireOpenPlace(barangay, date, session, body.optString("appointment_availability_token"))
        val request = file(account, barangay, service, date.takeIf { service.stage == "application" }, session)
        office.receipts[clientId] = StubDocumentReceipt(account.id, "received", request.reference)
        if (office.loseNextReply) {
            office.loseNextReply = false
            throw IllegalStateException("The answer was lost on the way.")
        }
        return StubReply.ok("request" to resultJson(request, false))
    }

    private fun file(account: StubAccount, barangay: String, service: StubDocumentService, date: String?, session: String): StubDocumentRequest {
        val filed = state.fileRequest(account, "service", service.name, "Submitted")
        val request = StubDocumentRequest(filed.reference, account.id, barangay, service, state.randomToken(4).uppercase().take(6))
        office.requests[request.reference] = request
        if (date != null) newAppointment(request, date, session)
        return request
    }

    /** A document request the account filed earlier, booked on the office's [day]th session day when given. */
    fun seedRequest(email: String, serviceCode: String, day: Int? = null, session: String = "AM"): String = synchronized(StubBackend) {
        val account = state.accountByEmail(email) ?: throw IllegalArgumentException("No account $email")
        val service = office.catalog(account.barangay).first { it.code == serviceCode }
        file(account, account.barangay, service, day?.let { office.sessionDates()[it].toString() }, session).reference
    }

    /** What the office does when a booked resident calls to cancel: the place goes to the waitlist. */
    fun cancelAtOffice(reference: String): Unit = synchronized(StubBackend) {
        val appointment = activeAppointment(reference) ?: return
        appointment.status = "Cancelled"
        office.offerFreedPlace(appointment.barangay, appointment.date, appointment.sessionCode)
    }

    private fun receipt(call: StubCall): StubReply {
        val account = account(call)
        val clientId = call.text("client_submission_id")
        val receipt = office.receipts[clientId]?.takeIf { it.accountId == account.id }
        return when {
            receipt?.state == "received" -> StubReply.ok("state" to "received", "result" to resultJson(office.requests.getValue(receipt.requestReference), true))
            receipt != null -> StubReply.ok("state" to receipt.state)
            call.flag("close_if_missing") -> {
                // Closing the id means a late upload under it will be refused, so the app may mint a new one.
                office.receipts[clientId] = StubDocumentReceipt(account.id, "closed")
                StubReply.ok("state" to "closed")
            }
            else -> StubReply.ok("state" to "not_received")
        }
    }

    private fun ownRequest(call: StubCall): StubDocumentRequest {
        val account = account(call)
        return office.requests[call.text("reference_no")]?.takeIf { it.accountId == account.id }
            ?: throw StubRejection(404, "This document request was not found.", "not_found")
    }

    /** Runs an action once per client action id; a retry gets the first answer again. */
    private fun once(call: StubCall, action: () -> JSONObject): StubReply {
        val key = call.text("client_action_id")
        office.actionResults[key]?.let { return StubReply.ok(JSONObject(it).put("duplicate_replay", true)) }
        val json = action()
        if (key.isNotBlank()) office.actionResults[key] = json.toString()
        return StubReply.ok(json)
    }

    private fun book(call: StubCall): StubReply {
        val request = ownRequest(call)
        return once(call) {
            if (activeAppointment(request.reference) != null) throw StubRejection(409, "This request already has an appointment.", "already_booked")
            requireOpenPlace(request.barangay, call.text("date"), call.text("session_code"), call.text("availability_token"))
            val appointment = newAppointment(request, call.text("date"), call.text("session_code"))
            JSONObject().put("message", "Your pickup is booked for ${office.dateLabel(appointment.date)}.").put("appointment", appointmentJson(appointment))
        }
    }

    private fun reschedule(call: StubCall): StubReply {
        val request = ownRequest(call)
        return once(call) {
            val appointment = activeAppointment(request.reference)?.takeIf { it.reference == call.text("appointment_reference") }
                ?: throw StubRejection(409, "This appointment can no longer be changed.", "appointment_closed")
            requireOpenPlace(request.barangay, call.text("date"), call.text("session_code"), call.text("availability_token"))
            val (oldDate, oldSession) = appointment.date to appointment.sessionCode
            appointment.date = call.text("date")
            appointment.sessionCode = call.text("session_code")
            office.offerFreedPlace(request.barangay, oldDate, oldSession)
            JSONObject().put("message", "Your appointment moved to ${office.dateLabel(appointment.date)}, ${appointment.sessionCode}.")
                .put("appointment", appointmentJson(appointment))
        }
    }

    private fun cancel(call: StubCall): StubReply {
        val request = ownRequest(call)
        return once(call) {
            if (call.text("reason").isBlank()) throw StubRejection(422, "Tell the office why you are cancelling.", "reason_required")
            val appointment = activeAppointment(request.reference)?.takeIf { it.reference == call.text("appointment_reference") }
                ?: throw StubRejection(409, "This appointment can no longer be changed.", "appointment_closed")
            appointment.status = "Cancelled"
            office.offerFreedPlace(request.barangay, appointment.date, appointment.sessionCode)
            JSONObject().put("message", "Appointment ${appointment.reference} was cancelled.")
        }
    }

    private fun waitlist(call: StubCall): StubReply {
        val request = ownRequest(call)
        return once(call) {
            val current = office.waitlist.lastOrNull { it.requestReference == request.reference && it.status in setOf("Waiting", "Offered") }
            val operation = call.text("operation")
            if (operation != "join" && (current == null || current.rowVersion != call.body.optInt("row_version"))) {
                throw StubRejection(409, "Your waitlist place changed. Refresh and try again.", "waitlist_changed")
            }
            when (operation) {
                "join" -> {
                    val date = call.text("date")
                    val session = call.text("session_code")
                    if (current != null) throw StubRejection(409, "You are already on a waitlist.", "already_waiting")
                    if (office.remaining(request.barangay, date, session) > 0) throw StubRejection(409, "This session still has places. Book it instead.", "session_open")
                    val id = state.newId()
                    office.waitlist += StubWaitlistEntry(id, request.reference, request.barangay, date, session, id)
                    JSONObject().put("message", "You joined the waitlist for ${office.dateLabel(date)}, $session.")
                }
                "leave" -> { current!!.status = "Left"; current.rowVersion += 1; JSONObject().put("message", "You left the waitlist.") }
                "accept_offer" -> {
                    if (current!!.status != "Offered") throw StubRejection(409, "There is no offer to accept.", "no_offer")
                    current.status = "Accepted"
                    current.rowVersion += 1
                    val appointment = newAppointment(request, current.date, current.sessionCode)
                    JSONObject().put("message", "You accepted the place on ${office.dateLabel(current.date)}.").put("appointment", appointmentJson(appointment))
                }
                "decline_offer" -> {
                    if (current!!.status != "Offered") throw StubRejection(409, "There is no offer to decline.", "no_offer")
                    current.status = "Declined"
                    current.rowVersion += 1
                    office.offerFreedPlace(request.barangay, current.date, current.sessionCode)
                    JSONObject().put("message", "You declined the offered place.")
                }
                else -> throw StubRejection(422, "Unknown waitlist operation.", "invalid_operation")
            }
        }
    }

    private fun queue(call: StubCall): StubReply {
        val request = ownRequest(call)
        val appointment = activeAppointment(request.reference) ?: return StubReply.ok("queue" to JSONObject().put("status", "No appointment"))
        val ahead = office.activeAppointments(appointment.barangay, appointment.date, appointment.sessionCode).count { it.order < appointment.order }
        return StubReply.ok("queue" to JSONObject().put("queue_number", ahead + 1).put("status", "Waiting")
            .put("counter_code", "D1").put("people_ahead", ahead).put("estimated_wait_minutes", ahead * 10)
            .put("server_time", state.timestamp()))
    }

    /** The document part of a request's detail (the "service" object's booking fields), or null. */
    fun serviceJson(reference: String): JSONObject? {
        val request = office.requests[reference] ?: return null
        val appointment = activeAppointment(reference)
        val waiting = office.waitlist.lastOrNull { it.requestReference == reference && it.status in setOf("Waiting", "Offered") }
        return JSONObject().put("service_code", request.service.code).put("barangay", request.barangay)
            .put("row_version", request.rowVersion).put("claim_code", request.claimCode)
            .also { json -> appointment?.let { json.put("appointment", appointmentJson(it)) } }
            .put("booking", JSONObject().put("appointment_required", request.service.stage != "none")
                .put("appointment_stage", request.service.stage).put("eligible_to_book", request.service.stage != "none")
                .put("can_book", request.service.stage != "none" && appointment == null && waiting == null)
                .put("has_active_appointment", appointment != null)
                .also { booking ->
                    waiting?.let {
                        booking.put("waitlist", JSONObject().put("id", it.id).put("status", it.status).put("date", it.date)
                            .put("session_code", it.sessionCode).put("row_version", it.rowVersion).put("offer_expires_at", it.offerExpiresAt)
                            .put("position", office.waitlist.count { other -> other.status == "Waiting" && other.date == it.date && other.sessionCode == it.sessionCode && other.order <= it.order }))
                    }
                })
    }
}
