// Stand-in for the MyDasma backend, which can't be had here: the request and answer types of the
// small replacement server in this folder.
package com.telberel.mydasma.stubs

import java.net.URLDecoder
import org.json.JSONObject

/** One request as a handler sees it: the page's file name, the action, the query, the JSON body. */
class StubCall(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val bearer: String?,
    val headers: Map<String, String>,
    val body: JSONObject,
) {
    /** The last path segment, e.g. "api.php" or "city_weather.php". */
    val fileName: String get() = path.substringAfterLast('/')

    /** api.php is routed by this, as the app's ApiClient sends it in the query. */
    val action: String get() = query["action"].orEmpty().trim().lowercase()

    fun text(key: String): String = body.optString(key).ifEmpty { query[key].orEmpty() }

    fun flag(key: String): Boolean = body.optBoolean(key, query[key] == "true")

    companion object {
        fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}

/** An answer: a status, headers and a body, JSON unless a page says otherwise. */
class StubReply(
    val status: Int,
    val body: String,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
    /** A binary answer (an image) sent as is instead of [body]. */
    val bytes: ByteArray? = null,
) {
    companion object {
        /** ok true plus the given fields. */
        fun ok(json: JSONObject = JSONObject()): StubReply = StubReply(200, json.put("ok", true).toString())

        fun ok(vararg fields: Pair<String, Any?>): StubReply =
            ok(JSONObject().also { json -> fields.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) } })

        /** Exactly the keys canonicalCitizenRejection accepts: ok, error, code, purge_local_work. */
        fun rejection(status: Int, error: String, code: String = "", purgeLocalWork: Boolean = false): StubReply {
            val json = JSONObject().put("ok", false).put("error", error)
            if (code.isNotEmpty()) json.put("code", code)
            if (purgeLocalWork) json.put("purge_local_work", true)
            return StubReply(status, json.toString())
        }
    }
}

/** Thrown by a handler to refuse a request; the server turns it into [StubReply.rejection]. */
class StubRejection(
    val status: Int,
    message: String,
    val code: String = "",
    val purgeLocalWork: Boolean = false,
) : Exception(message)
