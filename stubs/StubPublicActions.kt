// Stand-in for the MyDasma backend, which can't be had here: the public content of the
// replacement server (the City Guide's city_portal feed, lists and records, public_records, the
// citizen_ai_ask assistant, and city_weather.php), each answer computed from the server state.
package com.telberel.mydasma.stubs

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object StubPublicActions {
    private const val PORTAL_PAGE_SIZE = 5
    private const val RECORD_PAGE_SIZE = 10
    private val zone: ZoneId = ZoneId.of("Asia/Manila")

    fun register(backend: StubBackend) {
        backend.action("city_portal", ::cityPortal)
        backend.action("public_records", ::publicRecords)
        backend.action("citizen_ai_ask", ::citizenAiAsk)
        backend.page("city_weather.php", ::cityWeather)
    }

    private val state: StubState get() = StubBackend.state

    private fun cityPortal(call: StubCall): StubReply = when (call.query["mode"]) {
        "feed" -> portalFeed(call)
        "list", "search" -> portalPage(call)
        "detail" -> {
            val id = call.query["id"]?.toLongOrNull() ?: 0L
            val entry = state.portalEntries.firstOrNull { it.id == id }
                ?: throw StubRejection(404, "This City Guide record is no longer published.", "not_found")
            StubReply.ok("entry" to entryJson(entry, withBody = true))
        }
        else -> throw StubRejection(422, "Choose a City Guide view.", "invalid_mode")
    }

    private fun portalFeed(call: StubCall): StubReply {
        val etag = "\"portal-${state.portalRevision}\""
        if (call.headers["if-none-match"] == etag) return StubReply(304, "", headers = mapOf("ETag" to etag))
        val json = JSONObject()
            .put("schema_version", 1)
            .put("site", JSONObject()
                .put("site_name", "City Government of General Trias")
                .put("short_name", "General Trias")
                .put("address", "City Hall, Governor's Drive, General Trias, Cavite")
                .put("contact_phone", "(046) 419-3000")
                .put("contact_email", "info@generaltrias.gov.ph")
                .put("office_hours", "Monday to Friday, 8 AM to 5 PM"))
            .put("modules", JSONArray(state.portalModules.map {
                JSONObject().put("key", it.key).put("label", it.label).put("summary", it.summary)
                    .put("content_types", JSONArray(it.contentTypes))
            }))
            .put("entries", JSONArray(state.portalEntries.map { entryJson(it, withBody = false) }))
            .put("is_stale", false)
        return StubReply.ok(json).withHeader("ETag", etag)
    }

    private fun portalPage(call: StubCall): StubReply {
        val module = state.portalModules.firstOrNull { it.key == call.query["module"] }
            ?: throw StubRejection(404, "This City Guide section is not available.", "not_found")
        val page = call.query["page"]?.toIntOrNull()?.takeIf { it >= 1 }
            ?: throw StubRejection(422, "The City Guide page is invalid.", "invalid_page")
        val query = call.query["q"].orEmpty().trim()
        val matching = state.portalEntries.filter { it.module == module.key }
            .filter { query.isEmpty() || listOf(it.title, it.summary, it.officeName, it.group).any { text -> text.contains(query, ignoreCase = true) } }
        val shown = matching.drop((page - 1) * PORTAL_PAGE_SIZE).take(PORTAL_PAGE_SIZE)
        return StubReply.ok(
            "entries" to JSONArray(shown.map { entryJson(it, withBody = false) }),
            "page" to page,
            "page_size" to PORTAL_PAGE_SIZE,
            "has_more" to (matching.size > page * PORTAL_PAGE_SIZE),
        )
    }

    private fun entryJson(entry: StubPortalEntry, withBody: Boolean): JSONObject = JSONObject()
        .put("id", entry.id)
        .put("slug", entry.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))
        .put("type", entry.type)
        .put("type_label", entry.typeLabel)
        .put("group", entry.group)
        .put("title", entry.title)
        .put("summary", entry.summary)
        .put("body", if (withBody) entry.body else "")
        .put("office_name", entry.officeName)
        .put("contact_phone", entry.contactPhone)
        .put("published_at", entry.publishedAt)
        .put("has_document", entry.documentUrl.isNotEmpty())
        .put("document_url", entry.documentUrl)

    /** Newest first; the cursor is the id of the last row shown, and the next page starts below it. */
    private fun publicRecords(call: StubCall): StubReply {
        val kind = when (call.text("kind")) {
            "reports" -> "report"
            "actions" -> "action"
            else -> throw StubRejection(422, "Choose reports or actions.", "invalid_kind")
        }
        val query = call.text("q").trim()
        val barangay = call.text("barangay").trim()
        val cursor = call.text("cursor").toLongOrNull()
        val matching = state.publicRecords
            .filter { it.kind == kind && (barangay.isEmpty() || it.barangay == barangay) }
            .filter { query.isEmpty() || listOf(it.title, it.summary, it.status).any { text -> text.contains(query, ignoreCase = true) } }
            .sortedByDescending { it.id }
        val shown = matching.filter { cursor == null || it.id < cursor }.take(RECORD_PAGE_SIZE)
        val hasMore = shown.isNotEmpty() && matching.last().id < shown.last().id
        val rows = JSONArray(shown.map {
            if (kind == "report") {
                JSONObject().put("id", it.id).put("title", it.title).put("summary", it.summary).put("report_type", it.status)
                    .put("period_label", it.publishedAt.take(4)).put("document_url", "").put("barangay_name", it.barangay)
                    .put("published_at", it.publishedAt)
            } else {
                JSONObject().put("id", it.id).put("title", it.title).put("status", it.status).put("public_update", it.summary)
                    .put("barangay_name", it.barangay).put("updated_at", it.publishedAt)
            }
        })
        return StubReply.ok(
            (if (kind == "report") "reports" else "actions") to rows,
            "page" to JSONObject()
                .put("total_items", matching.size)
                .put("shown_items", shown.size)
                .put("has_more", hasMore)
                .put("page_size", RECORD_PAGE_SIZE)
                .put("next_cursor", if (hasMore) shown.last().id.toString() else ""),
            "checked_at" to state.timestamp(),
        )
    }

    /**
     * Answers from the server's own records: the services, the asker's requests and the hotlines
     * that share a word with the question. Each finding cites the page it comes from.
     */
    private fun citizenAiAsk(call: StubCall): StubReply {
        val account = StubAuthActions.requireAccount(call)
        val question = call.text("question").trim()
        if (call.text("feature") != "citizen_ask" || question.length !in 3..600) {
            throw StubRejection(422, "Keep your question between 3 and 600 characters.", "invalid_question")
        }
        val words = question.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }.toSet()
        fun mentions(vararg texts: String) = words.any { word -> texts.any { it.contains(word, ignoreCase = true) } }
        val sources = JSONArray()
        val items = JSONArray()
        val services = state.catalog.filter { mentions(it.name, it.category) }
        if (services.isNotEmpty() || mentions("service", "services", "requirements", "fees")) {
            sources.put(source("services", "Official service catalog", "citizen_services.php"))
            (services.ifEmpty { state.catalog }).forEach {
                items.put(item(it.name, "${it.requirements.joinToString { r -> r.second }}; fee PHP ${"%.2f".format(it.fee)}; ${it.processingTime}.", "services"))
            }
        }
        val requests = state.requests.filter { it.accountId == account.id }
        if (mentions("request", "requests", "status", *requests.map { it.title }.toTypedArray())) {
            sources.put(source("requests", "Your requests", "mydasma.php?view=requests"))
            if (requests.isEmpty()) items.put(item("", "You have no requests on file.", "requests"))
            requests.forEach { items.put(item(it.reference, "${it.title}: ${it.status}.", "requests")) }
        }
        state.hotlines.filter { mentions(it.officeName, it.category, it.notes) }.forEachIndexed { index, hotline ->
            sources.put(source("hotline-$index", hotline.officeName, ""))
            items.put(item(hotline.officeName, "Call ${hotline.contactNo} (${hotline.notes}).", "hotline-$index"))
        }
        if (mentions("account", "profile", "email")) sources.put(source("account", "Your account", "mydasma.php?view=account"))
        val found = sources.length() > 0
        return StubReply.ok(
            "feature" to "citizen_ask",
            "review_only" to true,
            "provider" to "local",
            "fallback" to !found,
            "request_id" to "ask-${account.id}-${++state.aiQuestions}",
            "result" to JSONObject()
                .put("title", if (found) "What the city's records say" else "No matching records")
                .put("answer", if (found) "Here is what MyGenTri found for \"$question\"." else "No service, request or hotline matches your question. Try other words.")
                .put("items", items),
            "sources" to sources,
            "limitations" to JSONArray().put("Only records on this server are used."),
        )
    }

    private fun source(id: String, label: String, url: String): JSONObject =
        JSONObject().put("id", id).put("label", label).put("url", url).put("fingerprint", "")

    private fun item(label: String, text: String, sourceId: String): JSONObject =
        JSONObject().put("label", label).put("text", text).put("severity", "info").put("source_ids", JSONArray().put(sourceId))

    /** The model's temperature at [instant]: the day's mean, warmest at 3 PM and coolest at 3 AM. */
    fun temperatureAt(state: StubState, instant: Instant): Double {
        val hour = instant.atZone(zone).hour
        return ((state.weatherMeanC + 4 * sin((hour - 9) * PI / 12)) * 10).roundToInt() / 10.0
    }

    /** The current hour's forecast for the city, valid for an hour, in the shape parseCityWeather checks. */
    private fun cityWeather(call: StubCall): StubReply {
        val now = Instant.ofEpochMilli(state.now())
        val observed = LocalDateTime.ofInstant(now, zone).truncatedTo(ChronoUnit.HOURS)
        val temperature = temperatureAt(state, now)
        val today = observed.toLocalDate()
        val rainChance = (40 + 30 * sin(today.dayOfYear.toDouble())).roundToInt()
        // The weather here comes from fixed formulas, not from a forecast service. The temperature
        // follows a sine over the Manila hour around state.weatherMeanC, the rain chance follows a
        // sine of the day of year, and humidity, wind and current rainfall keep set values. Every
        // call within the same hour therefore gives the same reading.
        val json = JSONObject()
            .put("payload_version", 2)
            .put("location", JSONObject().put("id", "general-trias-cavite-ph").put("timezone", "Asia/Manila")
                .put("latitude", 14.322366).put("longitude", 120.900799))
            .put("location_fingerprint", MessageDigest.getInstance("SHA-256")
                .digest("general-trias-cavite-ph|14.322366|120.900799|Asia/Manila|celsius|kmh|mm|v2".toByteArray())
                .joinToString("") { "%02x".format(it) })
            .put("provider_grid", JSONObject().put("latitude", 14.32).put("longitude", 120.9)
                .put("timezone", "Asia/Manila").put("utc_offset_seconds", 28_800))
            .put("units", JSONObject().put("temperature", "°C").put("wind_speed", "km/h").put("precipitation", "mm").put("probability", "%"))
            .put("updated_at", now.truncatedTo(ChronoUnit.SECONDS).toString())
            .put("stale_after", now.plusSeconds(600).truncatedTo(ChronoUnit.SECONDS).toString())
            .put("expires_at", now.plusSeconds(3_600).truncatedTo(ChronoUnit.SECONDS).toString())
            .put("philippine_date", today.toString())
            .put("current", JSONObject()
                .put("model_valid_at", observed.toString())
                .put("interval_seconds", 3_600)
                .put("temperature_c", temperature)
                .put("apparent_temperature_c", temperature + 3)
                .put("humidity_percent", 70)
                .put("wind_speed_kmh", 12)
                .put("precipitation_mm", 0.0)
                .put("condition", if (rainChance > 50) "Light rain" else "Partly cloudy")
                .put("icon", if (rainChance > 50) "rain" else "partly-cloudy")
                .put("is_day", observed.hour in 6..17))
            .put("forecast", JSONArray((0L..6L).map { offset ->
                val day = today.plusDays(offset)
                val chance = (40 + 30 * sin(day.dayOfYear.toDouble())).roundToInt()
                JSONObject().put("date", day.toString())
                    .put("temperature_max_c", state.weatherMeanC + 4).put("temperature_min_c", state.weatherMeanC - 4)
                    .put("condition", if (chance > 50) "Light rain" else "Partly cloudy")
                    .put("icon", if (chance > 50) "rain" else "partly-cloudy")
                    .put("precipitation_probability_percent", chance)
            }))
            .put("next_24_hours", JSONObject()
                .put("hours_count", 24)
                .put("from", observed.plusHours(1).toString())
                .put("to", observed.plusHours(24).toString())
                .put("metric_hours_available", JSONObject().put("probability", 24).put("rain", 24).put("code", 24))
                .put("peak_precipitation_probability_percent", rainChance)
                .put("precipitation_sum_mm", if (rainChance > 50) 4.5 else 0.0)
                .put("thunderstorm_possible", false))
            .put("is_stale", false)
        return StubReply.ok(json)
    }

    private fun StubReply.withHeader(name: String, value: String) = StubReply(status, body, contentType, headers + (name to value))
}
