// Stand-in for the MyDasma backend, which can't be had here: the barangay offices' document
// desks of the replacement server (catalog per barangay, daily sessions with capacity,
// appointments, the waitlist that offers freed places, queue positions, and receipts by client
// submission id).
package com.telberel.mydasma.stubs

import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class StubDocumentService(
    val code: String,
    val name: String,
    val serviceType: String,
    val fee: Double,
    /** "application" books with the request; "pickup" books from the request's detail later. */
    val stage: String,
    val requirements: List<Pair<String, String>>,
)

/** The document part of a request filed through create_document_service_request. */
class StubDocumentRequest(
    val reference: String,
    val accountId: Long,
    val barangay: String,
    val service: StubDocumentService,
    val claimCode: String,
    var rowVersion: Int = 1,
)

class StubDocumentAppointment(
    val reference: String,
    val requestReference: String,
    val barangay: String,
    var date: String,
    var sessionCode: String,
    val order: Long,
    var status: String = "Confirmed",
)

class StubWaitlistEntry(
    val id: Long,
    val requestReference: String,
    val barangay: String,
    val date: String,
    val sessionCode: String,
    val order: Long,
    /** Waiting, Offered, Accepted, Declined or Left. */
    var status: String = "Waiting",
    var rowVersion: Int = 1,
    var offerExpiresAt: String = "",
)

/** What the server remembers of one client submission id. */
class StubDocumentReceipt(val accountId: Long, var state: String, var requestReference: String = "")

class StubDocumentOffice(private val state: StubState) {
    val catalogs = mutableMapOf<String, List<StubDocumentService>>()
    val requests = mutableMapOf<String, StubDocumentRequest>()
    val appointments = mutableListOf<StubDocumentAppointment>()
    val waitlist = mutableListOf<StubWaitlistEntry>()
    val receipts = mutableMapOf<String, StubDocumentReceipt>()
    /** Results of client action ids already carried out, so a retried action is not done twice. */
    val actionResults = mutableMapOf<String, String>()
    var sessionCapacity = 2
    /** Files the next request but loses the answer, as a dropped connection does. */
    var loseNextReply = false
    val zone: ZoneId = ZoneId.of("Asia/Manila")

    fun catalog(barangay: String): List<StubDocumentService> = catalogs.getOrPut(barangay) {
        listOf(
            StubDocumentService("barangay_clearance", "Barangay Clearance", "Barangay Clearance", 50.0, "application",
                listOf("valid_id" to "Valid government ID")),
            StubDocumentService("certificate_of_residency", "Certificate of Residency", "Certificate of Residency", 0.0, "pickup",
                emptyList()),
            StubDocumentService("first_time_jobseeker", "First-Time Jobseeker Certification", "First-Time Jobseeker Certification",
                0.0, "none", emptyList()),
        )
    }

    /** The next five weekdays after today, office time. */
    fun sessionDates(): List<LocalDate> = generateSequence(LocalDate.ofInstant(Instant.ofEpochMilli(state.now()), zone).plusDays(1)) { it.plusDays(1) }
        .filter { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        .take(5).toList()

    fun activeAppointments(barangay: String, date: String, session: String) =
        appointments.filter { it.barangay == barangay && it.date == date && it.sessionCode == session && it.status == "Confirmed" }

    /** Places left: capacity less the booked ones and the ones held for a waitlist offer. */
    fun remaining(barangay: String, date: String, session: String): Int = sessionCapacity -
        activeAppointments(barangay, date, session).size -
        waitlist.count { it.barangay == barangay && it.date == date && it.sessionCode == session && it.status == "Offered" }

    /** A token tied to the office, day and session, checked again when the place is taken. */
    fun token(barangay: String, date: String, session: String): String =
        MessageDigest.getInstance("SHA-256").digest("$barangay|$date|$session".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)

    fun dateLabel(date: String): String =
        LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.ENGLISH))

    fun sessionLabel(session: String): String = if (session == "AM") "Morning (8:00 AM - 12:00 NN)" else "Afternoon (1:00 PM - 5:00 PM)"

    /** A place freed in a session goes to the first one waiting for it. */
    fun offerFreedPlace(barangay: String, date: String, session: String) {
        if (remaining(barangay, date, session) <= 0) return
        val next = waitlist.filter { it.barangay == barangay && it.date == date && it.sessionCode == session && it.status == "Waiting" }
            .minByOrNull { it.order } ?: return
        next.status = "Offered"
        next.rowVersion += 1
        next.offerExpiresAt = Instant.ofEpochMilli(state.now() + 2 * 60 * 60 * 1000).toString()
    }
}
