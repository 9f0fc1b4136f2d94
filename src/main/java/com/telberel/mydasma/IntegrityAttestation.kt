/*
 * Fetches a Play Integrity token for a caller-supplied nonce by turning the callback-based Play
 * Core request into a suspending call. It returns null instead of throwing when no project number
 * can be read or when the request fails.
 */
package com.telberel.mydasma

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class IntegrityAttestation(private val context: Context) {
    suspend fun requestToken(nonce: String): String? {
        val projectNumber = "".toLongOrNull() ?: return null
        return suspendCancellableCoroutine { continuation ->
            val request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .setCloudProjectNumber(projectNumber)
                .build()
            // The coroutine resumes from whichever listener fires: success yields the response
            // token and failure yields null. No cancellation handler is registered, so cancelling
            // the caller does not stop the underlying request.
            IntegrityManagerFactory.create(context)
                .requestIntegrityToken(request)
                .addOnSuccessListener { response -> continuation.resume(response.token()) }
                .addOnFailureListener { continuation.resume(null) }
        }
    }
}
