/*
 * Binds the reference, response type and message, so that submitting feedback needs only an access
 * token and returns the API's string.
 */
package com.telberel.mydasma

internal class FeedbackConfirmation(
    private val api: ApiClient,
    private val reference: String,
    private val responseType: String,
    private val message: String
) : suspend (String) -> String {
    override suspend operator fun invoke(token: String): String =
        api.submitComplaintFeedback(token, reference, responseType, message)
}
