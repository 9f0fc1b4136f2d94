// Stand-in for the MyDasma backend, which can't be had here: the in-memory state of the small
// replacement server (accounts, tokens, mail, notifications and the city's public content).
package com.telberel.mydasma.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class StubAccount(
    val id: Long,
    var email: String,
    var fullName: String,
    var contactNo: String,
    var barangay: String,
    internal var passwordSalt: ByteArray,
    internal var passwordHash: ByteArray,
    var emailVerified: Boolean,
    /** Null until a resident profile is submitted; otherwise e.g. "For Review" or "Approved". */
    var residentStatus: String? = null,
    var officialResidentNumber: String = "",
    val createdAt: String,
    /** A new address asked for and not yet confirmed; its mail link sets [pendingEmailProven]. */
    var pendingEmail: String = "",
    var pendingEmailProven: Boolean = false,
    /** Bytes of the uploaded profile photo, if any (served by citizen_profile_photo.php). */
    var profilePhoto: ByteArray? = null,
) {
    /** Where the resident record came from; records not from the app's enrollment are kept on the portal. */
    var profileSource = "resident_enrollment"
    /** Set while the account waits to be linked to an existing resident record (the portal's link form). */
    var accountLinkPending = false
}

class StubToken(
    val value: String,
    val accountId: Long,
    val deviceId: String,
    var expiresAtMillis: Long,
    var revoked: Boolean = false,
    /** Set once a refresh token has been rotated, with the operation that rotated it. */
    var rotatedBy: String? = null,
    var rotatedTo: Pair<StubToken, StubToken>? = null,
)

class StubMail(val to: String, val subject: String, val link: String, val token: String)

class StubNotification(
    val key: String,
    val accountId: Long,
    val type: String,
    val title: String,
    val message: String,
    val createdAt: String,
    var read: Boolean = false,
    val reference: String = "",
    val destinationScreen: String = "",
)

/** One complaint or service request an account filed. */
class StubRequest(
    val reference: String,
    val accountId: Long,
    /** "complaint" or "service". */
    val kind: String,
    val title: String,
    var status: String,
    val createdAt: String,
    val events: MutableList<Triple<String, String, String>> = mutableListOf(),
)

/** One entry of an account's activity log. */
class StubActivity(val accountId: Long, val actionKey: String, val title: String, val details: String, val createdAt: String)

/** The release the feed mydasma_release_v1.php publishes. */
class StubRelease(
    var versionCode: Int,
    var versionName: String,
    var bytes: Long = 24_117_248,
    var sha256: String = "3f0c6d2b9a8e7f615243342516f7e8d9c0b1a2f3e4d5c6b7a8f9e0d1c2b3a4f5",
    var publishedAt: String = "2025-03-01T08:00:00+08:00",
    var minimumSupportedVersionCode: Int? = null,
)

class StubHotline(val officeName: String, val category: String, val contactNo: String, val notes: String, val emergency: Boolean)

class StubAnnouncement(val id: Long, val title: String, val message: String, val barangay: String, val category: String, val priority: String)

class StubPublicRecord(val id: Long, val kind: String, val title: String, val summary: String, val status: String, val barangay: String, val publishedAt: String)

/** One City Guide record of the city portal; [module] is the module that lists it. */
class StubPortalEntry(
    val id: Long,
    val module: String,
    val type: String,
    val typeLabel: String,
    val group: String,
    val title: String,
    val summary: String,
    val body: String,
    val officeName: String = "",
    val contactPhone: String = "",
    val publishedAt: String = "",
    val documentUrl: String = "",
)

class StubPortalModule(val key: String, val label: String, val summary: String, val contentTypes: List<String>)

class StubCatalogService(
    val code: String,
    val name: String,
    val category: String,
    val fee: Double,
    val processingTime: String,
    val requirements: List<Pair<String, String>>,
    val fields: List<Pair<String, String>>,
    /** "Application" when the citizen must hold an appointment time before submitting. */
    val appointmentStage: String = "",
)

/** A resident enrollment the server holds, keyed by the app's client registration id. */
class StubEnrollment(
    val id: Long,
    val accountId: Long,
    val clientRegistrationId: String,
    val values: MutableMap<String, String>,
    var requestedFields: List<Pair<String, String>> = emptyList(),
    var correctionNote: String = "",
    var correctionRequestedAt: String = "",
)

/** A server draft of the resident form: its text values and the revision each save moves on. */
class StubResidentDraft(val values: Map<String, String>, val savedAt: String, val revision: Long)

class StubState {
    var accessTtlMillis = TimeUnit.MINUTES.toMillis(15)
    var refreshTtlMillis = TimeUnit.DAYS.toMillis(30)

    /** Added to the wall clock so tests can move time forward. */
    var clockOffsetMillis = 0L
    fun now(): Long = System.currentTimeMillis() + clockOffsetMillis
    fun timestamp(): String = java.time.Instant.ofEpochMilli(now()).toString()

    val accounts = mutableListOf<StubAccount>()
    val accessTokens = mutableMapOf<String, StubToken>()
    val refreshTokens = mutableMapOf<String, StubToken>()
    val outbox = mutableListOf<StubMail>()
    val notifications = mutableListOf<StubNotification>()
    val requests = mutableListOf<StubRequest>()
    val portalTickets = mutableMapOf<String, StubPortalTicket>()
    val portalSessions = mutableMapOf<String, StubPortalSession>()
    /** Row versions, timeline details, evidence and follow-ups of each request, by reference. */
    val requestTracks = mutableMapOf<String, StubRequestTrack>()
    val residentDrafts = mutableMapOf<Long, StubResidentDraft>()
    val enrollments = mutableListOf<StubEnrollment>()
    /** Registered households per barangay: selection token to head of family. */
    val households = mutableMapOf<String, MutableMap<String, String>>()
    /** Tokens the server issued for checked pins and prechecked identities, with their account. */
    val locationTokens = mutableMapOf<String, Long>()
    val precheckTokens = mutableMapOf<String, Long>()
    var enrollmentSubmitCalls = 0
    /** The next enrollment is stored but its answer is lost, as when a connection drops. */
    var loseNextEnrollmentAnswer = false
    /** Push tokens registered by the app, with their account and device. */
    val pushTokens = mutableMapOf<String, Pair<Long, String>>()
    /** The Firebase project the server's push sender sends for; empty while it has none. */
    var pushProjectId = ""
    private var nextId = 1L

    var brandTheme = "emerald"
    var themeRevision = 1
    val barangays = mutableListOf<String>()
    val subdivisions = mutableMapOf<String, MutableList<String>>()
    val serviceCategories = mutableListOf<String>()
    val complaintCategories = mutableListOf<String>()
    val complaintPriorities = mutableListOf<String>()
    val announcements = mutableListOf<StubAnnouncement>()
    val hotlines = mutableListOf<StubHotline>()
    val publicRecords = mutableListOf<StubPublicRecord>()
    val catalog = mutableListOf<StubCatalogService>()
    var catalogVersion = "2025.1"
    var privacyNoticeVersion = "2025-01"
    val portalModules = mutableListOf<StubPortalModule>()
    val portalEntries = mutableListOf<StubPortalEntry>()
    /** Bumped on every change of the portal content; the feed's ETag is made from it. */
    var portalRevision = 1
    /** The day's mean temperature of the city's weather model, in °C. */
    var weatherMeanC = 28.0
    var aiQuestions = 0
    val activity = mutableListOf<StubActivity>()
    /** While true every call gets a 503, as during an outage; the server itself keeps running. */
    var outage = false
    /** Starts at the installed app's version, so a fresh server offers no update. */
    var release = StubRelease(140, "1.0.83")
    /** Each account's client_submission_id values and the reference each one filed. */
    val submissionIds = mutableMapOf<Pair<Long, String>, String>()
    val appointmentSlots = mutableListOf<StubAppointmentSlot>()
    val appointmentHolds = mutableListOf<StubAppointmentHold>()
    var slotHoldMinutes = 10
    val documentOffice = StubDocumentOffice(this)

    private val random = SecureRandom()

    fun newId(): Long = nextId++

    fun randomToken(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun hashPassword(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    fun passwordMatches(account: StubAccount, password: String): Boolean =
        MessageDigest.isEqual(hashPassword(password, account.passwordSalt), account.passwordHash)

    fun setPassword(account: StubAccount, password: String) {
        account.passwordSalt = ByteArray(16).also(random::nextBytes)
        account.passwordHash = hashPassword(password, account.passwordSalt)
    }

    fun accountByEmail(email: String): StubAccount? =
        accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun account(id: Long): StubAccount? = accounts.firstOrNull { it.id == id }

    fun createAccount(email: String, password: String, fullName: String, barangay: String, verified: Boolean): StubAccount =
        StubAccount(
            id = newId(),
            email = email.trim(),
            fullName = fullName,
            contactNo = "",
            barangay = barangay,
            passwordSalt = ByteArray(0),
            passwordHash = ByteArray(0),
            emailVerified = verified,
            createdAt = timestamp(),
        ).also { setPassword(it, password); accounts += it }

    /** A new access and refresh pair bound to the device that asked for it. */
    fun issueSession(account: StubAccount, deviceId: String): Pair<StubToken, StubToken> {
        val access = StubToken(randomToken(), account.id, deviceId, now() + accessTtlMillis)
        val refresh = StubToken(randomToken(), account.id, deviceId, now() + refreshTtlMillis)
        accessTokens[access.value] = access
        refreshTokens[refresh.value] = refresh
        return access to refresh
    }

    /** The account behind a live access token, or null for a missing, revoked or expired one. */
    fun accountForAccess(token: String?): StubAccount? {
        val access = accessTokens[token ?: return null] ?: return null
        if (access.revoked || access.expiresAtMillis <= now()) return null
        return account(access.accountId)
    }

    fun endSessions(accountId: Long) {
        (accessTokens.values + refreshTokens.values).filter { it.accountId == accountId }.forEach { it.revoked = true }
    }

    fun mail(account: StubAccount, subject: String, page: String): StubMail {
        val token = randomToken(24)
        return StubMail(account.email, subject, "https://portal.example/sites/bims/public/$page?token=$token", token)
            .also { outbox += it }
    }

    fun notify(account: StubAccount, type: String, title: String, message: String, destination: String = "home"): StubNotification =
        StubNotification("${type}:${newId()}", account.id, type, title, message, timestamp(), destinationScreen = destination)
            .also { notifications += it }

    fun fileRequest(account: StubAccount, kind: String, title: String, status: String): StubRequest {
        val id = newId()
        val prefix = if (kind == "complaint") "CMP" else "SRV"
        return StubRequest("$prefix-%06d".format(id), account.id, kind, title, status, timestamp())
            .also { it.events += Triple(status, "Request received", it.createdAt); requests += it }
    }

    fun recordActivity(account: StubAccount, actionKey: String, title: String, details: String = "") {
        activity += StubActivity(account.id, actionKey, title, details, timestamp())
    }

    /** The city's public content a fresh server starts with. */
    fun seedPublicContent() {
        barangays += listOf("Arnaldo", "Bacao I", "Biclatan", "Buenavista I", "Corregidor", "Javalera", "Manggahan", "Navarro", "Pasong Kawayan I", "San Francisco", "Santiago", "Tejero")
        subdivisions["Santiago"] = mutableListOf("Sunny Brooke", "Parklane Country Homes")
        subdivisions["San Francisco"] = mutableListOf("Governor's Hills", "Mountview Homes")
        subdivisions["Manggahan"] = mutableListOf("Belmont Hills")
        households["Santiago"] = mutableMapOf(randomToken(12) to "Pedro Santos", randomToken(12) to "Lorna Reyes")
        serviceCategories += listOf("Barangay Documents", "Social Services", "Health")
        complaintCategories += listOf("Noise", "Garbage collection", "Road damage", "Flooding", "Street light")
        complaintPriorities += listOf("Low", "Normal", "High", "Urgent")
        announcements += StubAnnouncement(newId(), "Flood advisory", "Low-lying streets near the river may flood this week. Move vehicles to higher ground.", "", "Advisory", "High")
        announcements += StubAnnouncement(newId(), "Free anti-rabies vaccination", "Bring your pets to the Santiago covered court on Saturday, 8 AM to 12 NN.", "Santiago", "Health", "Normal")
        hotlines += StubHotline("City Disaster Risk Reduction Office", "Disaster", "(046) 509-5289", "24/7 rescue and evacuation", true)
        hotlines += StubHotline("General Trias Police Station", "Police", "0998-598-5599", "Emergency response", true)
        hotlines += StubHotline("City Hall Public Assistance", "Office", "(046) 419-3000", "Weekdays 8 AM to 5 PM", false)
        hotlines += StubHotline("City Health Office", "Health", "(046) 419-3011", "Vaccination and clinic schedules", false)
        publicRecords += StubPublicRecord(newId(), "report", "2024 Annual Budget Report", "Approved appropriations by office.", "Published", "", "2025-01-15T09:00:00+08:00")
        publicRecords += StubPublicRecord(newId(), "action", "Drainage clearing along Main Road", "Crews cleared 1.2 km of canals.", "Ongoing", "Santiago", "2025-02-03T10:30:00+08:00")
        catalog += StubCatalogService("BRGY-CLEARANCE", "Barangay Clearance", "Barangay Documents", 50.0, "1 working day",
            listOf("valid_id" to "Valid government ID"), listOf("purpose_detail" to "Purpose details"))
        catalog += StubCatalogService("RESIDENCY-CERT", "Certificate of Residency", "Barangay Documents", 0.0, "1 working day",
            listOf("valid_id" to "Valid government ID", "proof_of_address" to "Proof of address"), emptyList())
        portalModules += StubPortalModule("government", "City Government", "Offices, officials and whom to call.", listOf("office"))
        portalModules += StubPortalModule("downloads", "Downloads", "Official documents and forms.", listOf("document"))
        portalModules += StubPortalModule("about", "Our City", "History, profile and landmarks.", listOf("page"))
        portalModules += StubPortalModule("news", "City Updates", "News and advisories from City Hall.", listOf("news", "advisory"))
        portalModules += StubPortalModule("weather", "Weather", "Local forecast for General Trias.", emptyList())
        portalEntries += StubPortalEntry(newId(), "government", "office", "Office", "Executive", "Office of the City Mayor",
            "Leads the city government and its programs.", "The Office of the City Mayor leads the executive branch and receives citizens every Monday.",
            "Office of the City Mayor", "(046) 419-3001", "2025-01-06T08:00:00+08:00")
        portalEntries += StubPortalEntry(newId(), "government", "office", "Office", "Finance", "City Treasurer's Office",
            "Collects real property and business taxes.", "Pay real property tax at window 3 of City Hall, Monday to Friday, 8 AM to 5 PM.",
            "City Treasurer's Office", "(046) 419-3020", "2025-01-06T08:00:00+08:00")
        portalEntries += StubPortalEntry(newId(), "downloads", "document", "Document", "Plans", "2025 Annual Investment Program",
            "Programs and projects funded this year.", "The Annual Investment Program lists every funded project by office.",
            publishedAt = "2025-01-20T09:00:00+08:00", documentUrl = "https://www.generaltrias.gov.ph/files/aip-2025.pdf")
        portalEntries += StubPortalEntry(newId(), "about", "page", "Page", "Profile", "History of General Trias",
            "From San Francisco de Malabon to a component city.", "The town was founded in 1748 and became a city in 2015.")
        portalEntries += StubPortalEntry(newId(), "news", "news", "News", "Health", "New health center opens in Pasong Kawayan",
            "The center offers free check-ups on weekdays.", "The new center has a birthing clinic and a pharmacy.",
            publishedAt = "2025-02-10T10:00:00+08:00")
        catalog += StubCatalogService("MED-ASSIST", "Medical Assistance", "Health", 0.0, "3 working days",
            listOf("medical_certificate" to "Medical certificate"), listOf("patient_name" to "Patient name"), "Application")
    }
}
