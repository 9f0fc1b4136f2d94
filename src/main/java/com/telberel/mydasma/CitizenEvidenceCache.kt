/*
 * Keeps evidence files in a cache folder and hands them out as FileProvider content URIs.
 * createFile makes an empty, uniquely named file. publish wraps it in a Download tagged with a
 * session identity. open rebuilds the file path from that URI and launches a viewer chooser.
 * publish and open act only inside SecureSessionStore.withSessionIdentity, and only once
 * CitizenEvidenceCachePolicy.ownedFile accepts the file.
 */
package com.telberel.mydasma

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object CitizenEvidenceCache {
    data class Download(val uri: Uri, val sessionIdentity: String)

    private fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
    )
    /**
     * Returns true when the read grant was revoked and false when revokeUriPermission threw; clean
     * counts false as a failed revocation but still deletes the file.
     */
    private fun revoke(context: Context, file: File) = runCatching {
        context.revokeUriPermission(
            uri(context, file), Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }.isSuccess

    fun clear(context: Context): CitizenEvidenceCachePolicy.Cleanup =
        CitizenEvidenceCachePolicy.clean(
            context.cacheDir, all = true,
            now = System.currentTimeMillis()
        ) { revoke(context, it) }

    fun prune(
        context: Context, now: Long = System.currentTimeMillis()
    ): CitizenEvidenceCachePolicy.Cleanup = CitizenEvidenceCachePolicy.clean(
        context.cacheDir, all = false, now = now
    ) { revoke(context, it) }

    fun createFile(context: Context, extension: String): File {
        require(extension in setOf("pdf", "png", "webp", "jpg"))
        val directory = checkNotNull(CitizenEvidenceCachePolicy.directory(context.cacheDir))
        check(directory.isDirectory || directory.mkdirs())
        // randomUUID gives lowercase hex, so this name matches the policy's ownedName pattern and
        // later passes ownedFile.
        return File(directory, "evidence-${UUID.randomUUID()}.$extension")
            .also { check(it.createNewFile()) }
    }

    fun publish(context: Context, file: File, expectedIdentity: String): Download? {
        var published: Download? = null
        SecureSessionStore(context).withSessionIdentity(expectedIdentity) {
            if (CitizenEvidenceCachePolicy.ownedFile(context.cacheDir, file)) {
                published = Download(uri(context, file), expectedIdentity)
            }
        }
        // A file that was not published is deleted rather than left in the cache, whether it
        // failed ownedFile or the session block never set it.
        if (published == null) file.delete()
        return published
    }

    fun open(
        context: Context,
        download: Download,
        mimeType: String
    ): Boolean = runCatching {
        // The file is rebuilt from this last segment, so the checks below reject any URI whose
        // path is not exactly the evidence path plus that name; a failed require is caught and
        // yields false.
        val name = download.uri.lastPathSegment ?: return@runCatching false
        require(download.uri.scheme == "content" &&
            download.uri.authority == "${context.packageName}.fileprovider")
        require(download.uri.path == "/citizen_evidence/$name" &&
            download.uri.query == null && download.uri.fragment == null)
        val directory = checkNotNull(CitizenEvidenceCachePolicy.directory(context.cacheDir))
        val file = File(directory, name)
        var opened = false
        SecureSessionStore(context).withSessionIdentity(download.sessionIdentity) {
            if (CitizenEvidenceCachePolicy.ownedFile(context.cacheDir, file)) {
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(download.uri, mimeType.ifBlank { "application/octet-stream" })
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .apply { setClipData(ClipData.newRawUri("MyGenTri evidence", download.uri)) }
                context.startActivity(Intent.createChooser(intent,
                    "Open submitted evidence"))
                opened = true
            }
        }
        opened
    }.getOrDefault(false)
}
