/*
 * Adapts complaint creation into the token-to-message operation that withFreshAccess runs, and
 * returns the API's message.
 */
package com.telberel.mydasma

internal class CreateComplaintMessage(
    private val api: ApiClient,
    private val complaint: NewComplaint
) : suspend (String) -> String {
    override suspend operator fun invoke(token: String): String =
        api.createComplaint(token, complaint)
}
