/*
 * Derives and checks a 64-character lowercase hex tag that binds an account id to a device id.
 * calculate keys HMAC-SHA256 with the device id and signs the prefixed account id. matches
 * recomputes that tag and compares it with a received one. Invalid input yields null or false
 * rather than an exception.
 */
package com.telberel.mydasma

import java.security.MessageDigest
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object PushOwnerBinding {
    private const val DOMAIN = "mydasma-push-owner-v1:"
    private const val HEX = "0123456789abcdef"
    private val DEVICE_ID = Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
    private val BINDING = Regex("[a-f0-9]{64}")

    fun calculate(accountId: Long, deviceId: String): String? {
        // Rejects non-positive accounts and device ids not in the 8-4-4-4-12 hex form.
        if (accountId <= 0L || !DEVICE_ID.matches(deviceId)) return null
        // Any failure from the crypto provider becomes null.
        return runCatching {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(deviceId.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
            val digest = mac.doFinal("$DOMAIN$accountId".toByteArray(StandardCharsets.UTF_8))
            buildString(digest.size * 2) {
                for (byte in digest) {
                    // Masking drops sign extension, so byte -1 becomes 255 and is written as ff.
                    val value = byte.toInt() and 0xff
                    append(HEX[value ushr 4])
                    append(HEX[value and 0x0f])
                }
            }
        }.getOrNull()
    }

    fun matches(received: String?, accountId: Long, deviceId: String): Boolean {
        // A malformed or null tag is rejected before any hashing is done.
        if (received == null || !BINDING.matches(received)) return false
        val expected = calculate(accountId, deviceId) ?: return false
        // Compares the full byte arrays, not stopping at the first difference.
        return MessageDigest.isEqual(
            expected.toByteArray(StandardCharsets.US_ASCII),
            received.toByteArray(StandardCharsets.US_ASCII)
        )
    }
}
