/*
 * Fetches and strictly validates a release manifest for the build's release channel, and caches
 * the accepted manifest in SharedPreferences. available runs on the IO dispatcher and reads the
 * cached manifest and check time first. If the last successful check is under six hours old, it
 * returns the cached result. Otherwise it fetches the channel's metadata URL, parses the reply
 * with parseForChannel, and stores it only if parsing succeeds. The parsers turn any malformed
 * input into null instead of throwing, so every failure reaches the caller as "no release".
 */
package com.telberel.mydasma

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object MyDasmaUpdateChecker {
    private const val legacyPackageName = "com.telberel.mydasma"
    private const val legacyDownloadUrl = "https://releases.example/public/downloads/MyDasma.apk"
    private const val legacyMetadataUrl = "https://releases.example/public/mydasma_release.php"
    private const val legacyDownloadPage = "https://releases.example/public/mydasma_download.php?channel=legacy"
    private const val freshPackageName = "com.telberel.mydasma"
    private const val freshDownloadUrl = "https://releases.example/public/downloads/MyDasma-v1.apk"
    private const val freshMetadataUrl = "https://releases.example/public/mydasma_release_v1.php"
    private const val freshDownloadPage = "https://releases.example/public/mydasma_download_v1.php"
    private const val preferencesName = "mydasma_public_release_check_fresh-v1"
    /**
     * The same limit is compared against the declared Content-Length, which counts bytes, and
     * against the decoded text length, which counts chars.
     */
    private const val maximumResponseBytes = 4_096
    /**
     * Twenty-four hours: the age limit for falling back to the cached release when a fetch fails.
     */
    private const val refreshMs = 86_400_000L
    private const val requestTimeoutMs = 4_000
    /**
     * Six hours: within this window since the last successful check, no request is made.
     */
    private const val retryMs = 21_600_000L
    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")
    private val versionNamePattern = Regex("[0-9A-Za-z.]+")
    /**
     * The fresh-v1 channel accepts lowercase hex only, while the legacy pattern also accepts
     * uppercase.
     */
    private val freshSha256Pattern = Regex("[0-9a-f]{64}")
    /**
     * Seconds are required, up to six fraction digits are allowed, and the offset must be Z or
     * ±hh:mm.
     */
    private val freshTimestampPattern = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,6})?(?:Z|[+-]\\d{2}:\\d{2})")
    private const val maximumFreshApkBytes = 128L * 1024L * 1024L

    internal fun metadataUrl(channel: String): String = when (channel) {
        "fresh-v1" -> freshMetadataUrl
        "legacy" -> legacyMetadataUrl
        else -> throw IllegalArgumentException("Unsupported MyGenTri release channel")
    }

    internal fun downloadPage(channel: String): String = when (channel) {
        "fresh-v1" -> freshDownloadPage
        "legacy" -> legacyDownloadPage
        else -> throw IllegalArgumentException("Unsupported MyGenTri release channel")
    }

    /**
     * Unknown channels yield null here, whereas metadataUrl and downloadPage throw.
     */
    internal fun parseForChannel(manifest: String, channel: String): PublishedRelease? = when (channel) {
        "fresh-v1" -> parseFreshV1(manifest)
        "legacy" -> parse(manifest)
        else -> null
    }

    /**
     * Missing keys fall back to 0 or an empty string, which then fail the checks below. Unlike
     * parseFreshV1, extra keys are ignored.
     */
    internal fun parse(manifest: String): PublishedRelease? {
        return try {
            val release = JSONObject(manifest)
            val versionCode = release.optInt("versionCode", 0)
            val versionName = release.optString("versionName").trim()
            val sha256 = release.optString("sha256").trim()
            val packageName = release.optString("packageName").trim()
            val downloadUrl = release.optString("downloadUrl").trim()
            // minimumSupported returns null both when the key is absent and when it is invalid, so
            // the has() test below tells the two cases apart.
            val minimumSupportedVersionCode = minimumSupported(release, versionCode)
            if (packageName != legacyPackageName || versionCode <= 0 || versionName.length !in 1..30 ||
                !versionNamePattern.matches(versionName) || !sha256Pattern.matches(sha256) ||
                downloadUrl != legacyDownloadUrl ||
                (release.has("minimumSupportedVersionCode") && minimumSupportedVersionCode == null)
            ) null else PublishedRelease(versionCode, versionName, minimumSupportedVersionCode)
        } catch (_: Throwable) {
            null
        }
    }

    internal fun parseFreshV1(manifest: String): PublishedRelease? {
        return try {
            val release = JSONObject(manifest)
            val requiredFields = setOf(
                "releaseChannel", "packageName", "versionCode", "versionName", "sha256", "bytes",
                "downloadUrl", "publishedAt"
            )
            // The manifest must contain all eight required keys, and minimumSupportedVersionCode
            // is the only extra key allowed.
            val fieldNames = release.keys().asSequence().toSet()
            if (!fieldNames.containsAll(requiredFields) ||
                (fieldNames - requiredFields - "minimumSupportedVersionCode").isNotEmpty()
            ) return null
            // The as? Number cast rejects quoted numbers such as "5".
            val versionCodeValue = release.opt("versionCode") as? Number ?: return null
            val bytesValue = release.opt("bytes") as? Number ?: return null
            val versionCodeLong = versionCodeValue.toLong()
            val bytesLong = bytesValue.toLong()
            // The toString comparison rejects non-integral values: 5.0 prints as "5.0", not "5".
            // The range check also keeps the toInt below from overflowing.
            if (release.opt("releaseChannel") != "fresh-v1" ||
                release.opt("packageName") != freshPackageName ||
                release.opt("downloadUrl") != freshDownloadUrl ||
                versionCodeLong !in 1..Int.MAX_VALUE.toLong() ||
                release.opt("versionCode").toString() != versionCodeLong.toString()
            ) return null
            val versionCode = versionCodeLong.toInt()
            val versionName = (release.opt("versionName") as? String)?.trim() ?: return null
            val sha256 = (release.opt("sha256") as? String) ?: return null
            // Size must be 1,000,001 to 134,217,728 bytes, so a 1,000,000-byte APK is rejected.
            if (
                bytesLong !in 1_000_001..maximumFreshApkBytes || release.opt("bytes")
                    .toString() != bytesLong.toString() || versionName.length !in 1..30 ||
                !versionNamePattern.matches(versionName) || !freshSha256Pattern.matches(sha256) ||
                bytesLong <= 1_000_000L
            ) return null
            val publishedAt = (release.opt("publishedAt") as? String) ?: return null
            if (!freshTimestampPattern.matches(publishedAt)) return null
            // The pattern admits impossible values such as month 13. parse throws on these, and
            // the catch turns the throw into null.
            OffsetDateTime.parse(publishedAt)
            val minimumSupportedVersionCode = minimumSupported(release, versionCode)
            if (
                release.has("minimumSupportedVersionCode") && minimumSupportedVersionCode == null
            ) null else PublishedRelease(versionCode, versionName, minimumSupportedVersionCode)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The value must lie between 1 and the release's own version code. For example, 15 against
     * version 12 returns null.
     */
    private fun minimumSupported(release: JSONObject, current: Int): Int? {
        val value = release.opt("minimumSupportedVersionCode") as? Number ?: return null
        val version = value.toLong()
        if (version !in 1..current.toLong()) return null
        if (release.opt("minimumSupportedVersionCode")?.toString() != version.toString()) return null
        return version.toInt()
    }

    suspend fun available(context: Context): PublishedRelease? = withContext(Dispatchers.IO) {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val channel = BuildConfig.RELEASE_CHANNEL
        val lastChecked = preferences.getLong("checked_at", 0L)
        // The stored manifest is parsed again on every call, so a cached entry that fails
        // validation counts as no cache.
        val cached = preferences.getString("manifest", null)?.let { parseForChannel(it, channel) }
        // Checked recently: answer from the cache without contacting the server.
        if (lastChecked in 1..now && now - lastChecked < retryMs) return@withContext cached
        // An unsupported channel makes metadataUrl throw inside runCatching, which yields null
        // here.
        val fetched = runCatching {
            val connection = URL(metadataUrl(channel)).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = requestTimeoutMs
                connection.readTimeout = requestTimeoutMs
                connection.setRequestProperty("Accept", "application/json")
                // Redirects are not followed, so a 3xx status fails the HTTP_OK test below.
                connection.instanceFollowRedirects = false
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                // contentLengthLong is -1 when the length is unknown, which passes this test. In
                // that case the bounded read loop enforces the limit.
                if (connection.contentLengthLong > maximumResponseBytes) return@runCatching null
                val manifest = connection.inputStream.bufferedReader(Charsets.UTF_8)
                    .use { reader ->
                        val output = StringBuilder()
                        val buffer = CharArray(512)
                        var count = 0
                        // The loop stops once the text passes the limit, so it reads at most one
                        // extra 512-char buffer. The length check below then rejects the oversized text.
                        while (
                            output.length <= maximumResponseBytes &&
                            reader.read(buffer).also { count = it } >= 0
                        ) output.append(buffer, 0, count)
                        output.toString()
                    }
                if (manifest.length > maximumResponseBytes) return@runCatching null
                // The time and the raw text are saved only after a successful parse. A failed
                // fetch therefore leaves checked_at unchanged, and the next call tries again.
                parseForChannel(manifest, channel)?.also {
                    preferences.edit()
                        .putLong("checked_at", now)
                        .putString("manifest", manifest)
                        .apply()
                }
            } finally {
                // Runs on every exit path, including the early null returns.
                connection.disconnect()
            }
        }.getOrNull()
        // Fall back to a cached release that is less than a day old.
        fetched ?: cached?.takeIf { lastChecked in 1..now && now - lastChecked < refreshMs }
    }
}
