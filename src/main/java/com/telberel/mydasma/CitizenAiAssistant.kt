/*
 * Builds and checks the citizen assistant's question, validates the server's reply field by field,
 * and shows the exchange in a bottom sheet. citizenAiQuestionPayload trims and bounds the outgoing
 * question. parseCitizenAiAnswer accepts a reply only when its envelope, sizes, types and source
 * links all pass, using aiText and aiStrings for bounded values and citizenAiSourceUrl to keep
 * links on the API's own origin and directory. CitizenAiAssistantEntry opens
 * CitizenAiAssistantSheet. In the sheet, Enter, the IME Send action and the Ask button all go
 * through citizenAiSendQuestion, which runs api.citizenAiAssistant on the sheet's coroutine scope
 * and reports loading, answer and error state back through setter callbacks.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

import org.json.JSONArray
import org.json.JSONObject

/**
 * Marks the wrapped body as one-shot, so OkHttp will not write it a second time on a retry or
 * redirect. Content type, length and the written bytes all come unchanged from the wrapped body.
 */
internal fun citizenAiOneShotBody(body: RequestBody): RequestBody = object : RequestBody() {
    override fun contentType(): MediaType? = body.contentType(); override fun contentLength(): Long = body.contentLength(); override fun isOneShot(): Boolean = true
    override fun writeTo(sink: BufferedSink) { body.writeTo(sink) }
}

internal fun citizenAiQuestionPayload(question: String, recordKind: String? = null, recordId: Long? = null): JSONObject {
    val clean = question.trim()
    // Length is checked after trimming, so "  hi  " counts as 2 characters and fails. A failed
    // require throws IllegalArgumentException carrying the quoted message.
    require(clean.length in 3..600) { "Keep your question between 3 and 600 characters." }
    require(!clean.contains('\u0000')) { "Enter a valid question." }
    // Kind and id must be given together or both left out. With a kind, it must be "service" or
    // "complaint" and the id must be positive. For example ("complaint", 0) fails, and so does an
    // id given without a kind.
    require((recordKind == null && recordId == null) || (recordKind in setOf("service", "complaint") && recordId != null && recordId > 0L)) { "Choose a valid request context." }
    return JSONObject().put("feature", "citizen_ask").put("question", clean).also {
        // Record fields are added only when a kind is present; the check above guarantees the id
        // is then non-null.
        if (recordKind != null) it.put("record_kind", recordKind).put("record_id", recordId)
    }
}

/**
 * A missing or JSON-null value becomes "" unless required, in which case it throws. Any
 * non-string, including a number, throws rather than being converted. Text longer than maximum,
 * text containing NUL, or blank required text also throws.
 */
private fun aiText(value: Any?, maximum: Int, required: Boolean = false): String {
    val text = if (value == null || value == JSONObject.NULL) { if (required) throw ApiFailure("The assistant response is incomplete.") else "" }
        else (value as? String) ?: throw ApiFailure("The assistant response could not be verified.")
    if (text.length > maximum || text.contains('\u0000') || (required && text.isBlank())) throw ApiFailure("The assistant response could not be verified.")
    return text
}

/**
 * A missing list becomes empty, but a non-array value throws. Every element must be a non-blank
 * string within maximumLength, so one bad entry rejects the whole list.
 */
private fun aiStrings(value: Any?, maximumCount: Int, maximumLength: Int): List<String> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    val array = value as? JSONArray ?: throw ApiFailure("The assistant response is too large.")
    if (array.length() > maximumCount) throw ApiFailure("The assistant response is too large.")
    return (0 until array.length()).map { aiText(array.get(it), maximumLength, required = true) }
}

internal fun citizenAiSourceUrl(url: String, apiBase: String): String? {
    val base = apiBase.toHttpUrlOrNull() ?: return null
    val resolved = base.resolve(url) ?: return null
    // Plain http is accepted only when the base itself is http on a loopback host.
    val devHttp = base.scheme == "http" && base.host in setOf("127.0.0.1", "localhost", "::1")
    // The link must keep the base's scheme, host and port, with no user info and no fragment. Its
    // path must stay inside the base's directory: for "/api/index.php" the prefix is "/api/", so
    // "/other/x.php" fails. Encoded dot, slash or backslash in any case, a literal backslash in
    // the input, or a credential-like query name (compared in lowercase) also give null.
    if ((!devHttp && resolved.scheme != "https") || resolved.scheme != base.scheme || resolved.host != base.host || resolved.port != base.port || resolved.username.isNotEmpty() || resolved.password.isNotEmpty() || resolved.fragment != null || !resolved.encodedPath.startsWith(base.encodedPath.substringBeforeLast('/') + "/") || Regex("%(?:2e|2f|5c)", RegexOption.IGNORE_CASE).containsMatchIn(resolved.encodedPath) || '\\' in url || resolved.queryParameterNames.any { it.lowercase(Locale.ROOT) in setOf("token", "access_token", "refresh_token", "password", "secret", "key", "handoff", "code") }) return null
    return resolved.toString()
}

/**
 * Only links that pass citizenAiSourceUrl are mapped, and the mapping uses the last path segment.
 * citizen_services.php with no query gives "Services". mydasma.php needs exactly one query name,
 * view, with one value: view=requests gives "Requests" and view=account gives "Account".
 * "mydasma.php?view=requests&x=1" gives null.
 */
internal fun citizenAiNativeDestination(url: String, apiBase: String): String? {
    val safe = citizenAiSourceUrl(url, apiBase)?.toHttpUrlOrNull() ?: return null
    return when (safe.encodedPath.substringAfterLast('/')) {
        "citizen_services.php" -> if (safe.queryParameterNames.isEmpty()) "Services" else null
        "mydasma.php" -> if (safe.queryParameterNames != setOf("view") || safe.queryParameterValues("view").size != 1) null else when (safe.queryParameter("view")) { "requests" -> "Requests"; "account" -> "Account"; else -> null }
        else -> null
    }
}

internal fun parseCitizenAiAnswer(payload: JSONObject, apiBase: String): CitizenAiAnswer {
    // ok and review_only must be JSON booleans equal to true, so a string "true" fails. fallback
    // must be a Boolean of either value.
    if (payload.opt("ok") != true || payload.opt("feature") != "citizen_ask" || payload.opt("review_only") != true || payload.opt("provider") !in setOf("local", "openai") || payload.opt("fallback") !is Boolean) throw ApiFailure("The assistant response could not be verified.")
    val result = payload.optJSONObject("result") ?: throw ApiFailure("The assistant response is incomplete.")
    // A result carrying non-empty "fields" or "boxes" is refused. A missing, JSON-null or
    // empty-array value is tolerated.
    if (listOf("fields", "boxes").any { result.opt(it).let { value -> value != null && value != JSONObject.NULL && (value !is JSONArray || value.length() != 0) } }) throw ApiFailure("This assistant response is not available in the citizen app.")
    val sourcesJson = payload.optJSONArray("sources") ?: JSONArray()
    if (sourcesJson.length() > 20) throw ApiFailure("The assistant returned too many sources.")
    val sources = (0 until sourcesJson.length()).map { index ->
        val source = sourcesJson.optJSONObject(index) ?: throw ApiFailure("An official source could not be verified.")
        // The source url is optional. A blank url is kept as is, but any non-blank url that fails
        // the origin check rejects the whole answer.
        val url = aiText(source.opt("url"), 1000)
        if (url.isNotBlank() && citizenAiSourceUrl(url, apiBase) == null) throw ApiFailure("An official source address could not be verified.")
        CitizenAiSource(aiText(source.opt("id"), 100, true), aiText(source.opt("label"), 240, true), url, aiText(source.opt("fingerprint"), 128))
    }
    // Source ids must be unique, because items refer to sources only by id.
    if (sources.map { it.id }.distinct().size != sources.size) throw ApiFailure("The assistant source list is inconsistent.")
    val itemsJson = result.optJSONArray("items") ?: JSONArray()
    if (itemsJson.length() > 30) throw ApiFailure("The assistant answer is too large.")
    val items = (0 until itemsJson.length()).map { index ->
        val value = itemsJson.optJSONObject(index) ?: throw ApiFailure("The assistant answer is incomplete.")
        val ids = aiStrings(value.opt("source_ids"), 20, 100)
        // Every id an item cites must match a listed source; otherwise the whole answer is
        // refused.
        if (ids.any { id -> sources.none { it.id == id } }) throw ApiFailure("An assistant statement has an unverified source.")
        val severity = aiText(value.opt("severity"), 20)
        if (severity !in setOf("info", "warning", "critical")) throw ApiFailure("The assistant answer could not be verified.")
        CitizenAiItem(aiText(value.opt("label"), 240), aiText(value.opt("text"), 4000, true), severity, ids)
    }
    // A blank or missing answer falls back to summary, which then becomes required.
    val answer = aiText(result.opt("answer"), 16000).ifBlank { aiText(result.opt("summary"), 16000, true) }
    // getString and getBoolean cannot fail here, since the envelope check above already proved
    // provider is a string and fallback is a Boolean.
    return CitizenAiAnswer(aiText(payload.opt("request_id"), 100, true), aiText(result.opt("title"), 240, true), answer, items, sources, aiStrings(payload.opt("limitations"), 20, 2000), payload.getString("provider"), payload.getBoolean("fallback"))
}

@Composable
internal fun CitizenAiAssistantEntry(api: ApiClient, accessToken: String, onNavigate: (String) -> Unit) {
    CitizenSensitiveScreen()
    // Both values are keyed on the access token, so a new token resets the sheet to closed with no
    // question.
    var open by remember(accessToken) { mutableStateOf(false) }
    var question by remember(accessToken) { mutableStateOf("") }
    Text("Your barangay assistant", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text("Ask about your own request status, official requirements, appointment instructions and published fees.")
    Spacer(Modifier.height(12.dp))
    // Each preset puts its own text into the question and opens the sheet.
    listOf("Ano ang status ng mga request ko?", "Ano ang official requirements at fees?", "Ano ang susunod na hakbang sa appointment ko?").forEach {
        OutlinedButton(onClick = { question = it; open = true }, modifier = Modifier.fillMaxWidth()) { Text(it) }
    }
    Button(onClick = { question = ""; open = true }, modifier = Modifier.fillMaxWidth()) { Text("Ask your own question") }
    Spacer(Modifier.height(8.dp))
    Text("Answers use your authorized server records. The assistant does not submit requests, approve documents, book appointments or make payments.", style = MaterialTheme.typography.bodySmall)
    // key(accessToken) rebuilds the sheet with fresh remembered state when the token changes.
    // Navigating from the sheet closes it first and then forwards the destination.
    if (open) key(accessToken) { CitizenAiAssistantSheet(api, accessToken, question, { open = false }, { destination -> open = false; onNavigate(destination) }) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CitizenAiAssistantSheet(api: ApiClient, accessToken: String, prompt: String, onClose: () -> Unit, onNavigate: (String) -> Unit) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // The prompt is cut to 600 characters to match the field's own limit.
    var question by remember { mutableStateOf(TextFieldValue(prompt.take(600))) }
    val questionText = question.text
    var loading by remember { mutableStateOf(false) }
    var answer by remember { mutableStateOf<CitizenAiAnswer?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Dismissing the sheet by swipe or scrim calls onClose directly.
    ModalBottomSheet(onClose, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Barangay assistant", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The sheet leaves composition once hidden, so the entry can open it again.
                TextButton({ scope.launch { sheetState.hide() }.invokeOnCompletion { onClose() } }) { Text("Back") }
                // Close removes the sheet immediately, without the hide animation that Back waits
                // for.
                TextButton(onClick = onClose) { Text("Close") }
            }
            Text("Only your authorized information is used. Do not include passwords, tokens or private documents.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(question, {
                // A paste past 600 characters is truncated, the cursor moves to the end and any
                // IME composition is dropped. Any edit clears the last error.
                question = if (it.text.length > 600) it.copy(text = it.text.take(600), selection = TextRange(600), composition = null) else it; message = null
            }, modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                // Enter sends the question; Shift+Enter falls through and inserts a new line.
                if (event.key == Key.Enter && !event.isShiftPressed && question.composition == null) {
                    // The question is sent only on KeyDown, but both KeyDown and KeyUp are
                    // consumed, so the field never inserts a newline for a plain Enter.
                    if (event.type == KeyEventType.KeyDown) citizenAiSendQuestion(questionText, scope, loading, { loading = it }, { answer = it }, { message = it }, api, accessToken)
                    true
                } else false
            }, enabled = !loading, label = { Text("Your question") }, supportingText = { Text(citizenUiText("${questionText.length}/600 · Enter to send; Shift+Enter for a new line.", "${questionText.length}/600 · Enter upang ipadala; Shift+Enter para sa bagong linya.")) }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { if (question.composition == null) citizenAiSendQuestion(questionText, scope, loading, { loading = it }, { answer = it }, { message = it }, api, accessToken) }), minLines = 2, maxLines = 5)
            // The button shows progress text while loading, and its enabled state uses the same
            // check that citizenAiSendQuestion repeats.
            Button({ citizenAiSendQuestion(questionText, scope, loading, { loading = it }, { answer = it }, { message = it }, api, accessToken) }, Modifier.fillMaxWidth(), enabled = canSendCitizenQuestion(questionText, loading, 600)) { Text(if (loading) "Checking authorized sources…" else "Ask") }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                Text("Your question was not retried automatically. You can edit it or tap Ask when ready.", style = MaterialTheme.typography.bodySmall)
            }
            answer?.let { response ->
                HorizontalDivider()
                Text(response.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(response.answer)
                response.items.forEach { item ->
                    if (item.label.isNotBlank()) Text(item.label, fontWeight = FontWeight.SemiBold)
                    // Critical items are drawn in the error color; info and warning items use the
                    // normal text color.
                    Text(item.text, color = if (item.severity == "critical") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                }
                if (response.sources.isNotEmpty()) Text("Official sources", fontWeight = FontWeight.SemiBold)
                response.sources.forEach { source ->
                    Text(source.label, style = MaterialTheme.typography.bodyMedium)
                    // A link button appears only when api.citizenAiDestination returns a
                    // destination for the source url.
                    api.citizenAiDestination(source.url)?.let { destination -> TextButton({ onNavigate(destination) }) { Text("Open $destination") } }
                }
                response.limitations.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Local or fallback answers are labeled as server information; only other replies
                // are marked AI-assisted.
                Text(if (response.fallback || response.provider == "local") "Based on available official server information." else "AI-assisted answer; verify details using the official sources.", style = MaterialTheme.typography.bodySmall)
                Text("Reference: ${response.requestId}", style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

private fun citizenAiSendQuestion(text: String, scope: CoroutineScope, sending: Boolean, setLoading: (Boolean) -> Unit, setAnswer: (CitizenAiAnswer?) -> Unit, setMessage: (String?) -> Unit, api: ApiClient, token: String) {
    // The check is repeated here because the Enter key and the IME Send action call this function
    // directly, without going through the button's enabled state.
    if (!canSendCitizenQuestion(text, sending, 600)) return
    // The previous answer and error are cleared before the request starts, so a stale result never
    // appears beside a new one.
    setLoading(true); setAnswer(null); setMessage(null)
    // A cancellation is rethrown rather than shown as an error. Any other failure shows its
    // message, cut to 1000 characters, or a retry hint when it has none. Loading is reset in every
    // case.
    scope.launch {
        try { setAnswer(api.citizenAiAssistant(text, token)) }
        catch (cause: CancellationException) { throw cause }
        catch (error: Exception) { setMessage(error.message?.take(1000) ?: "The assistant could not respond. Tap Ask when ready to retry.") }
        finally { setLoading(false) }
    }
}
