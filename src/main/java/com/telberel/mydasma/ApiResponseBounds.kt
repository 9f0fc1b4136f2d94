/*
 * Reads an API reply body into a UTF-8 string, refusing bodies over 4 MiB.
 */
package com.telberel.mydasma

import java.io.ByteArrayOutputStream
import java.io.InputStream

private const val MAX_API_RESPONSE_BYTES = 4 * 1024 * 1024

internal fun readBoundedApiResponse(input: InputStream): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The size check runs before each write, so a 4,194,304-byte body passes and one byte more
        // throws.
        if (output.size().toLong() + read > MAX_API_RESPONSE_BYTES) {
            throw ApiFailure(
                "MyGenTri returned a response that is too large. Your saved work is unchanged; try again later."
            )
        }
        output.write(buffer, 0, read)
    }
    return output.toString(Charsets.UTF_8.name())
}
