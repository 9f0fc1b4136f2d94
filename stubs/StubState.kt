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
)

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

class StubHotline(val officeName: String, val category: String, val contactNo: String, val notes: String, val emergency: Boolean)

class StubAnnouncement(val id: Long, val title: String, val message: String, val barangay: String, val category: String, val priority: String)

class StubPublicRecord(val id: Long, val kind: String, val title: String, val summary: String, val status: String, val barangay: String, val publishedAt: String)

class StubCatalogService(
    val code: String,
    val name: String,
    val category: String,
    val fee: Double,
    val processingTime: String,
    val requirements: List<Pair<String, String>>,
    val fields: List<Pair<String, String>>,
)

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

    /** The city's public content a fresh server starts with. */
    fun seedPublicContent() {
        barangays += listOf("Arnaldo", "Bacao I", "Biclatan", "Buenavista I", "Corregidor", "Javalera", "Manggahan", "Navarro", "Pasong Kawayan I", "San Francisco", "Santiago", "Tejero")
        subdivisions["Santiago"] = mutableListOf("Sunny Brooke", "Parklane Country Homes")
        subdivisions["San Francisco"] = mutableListOf("Governor's Hills", "Mountview Homes")
        subdivisions["Manggahan"] = mutableListOf("Belmont Hills")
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
    }
}
