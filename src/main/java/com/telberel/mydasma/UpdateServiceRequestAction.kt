/*
 * Turns a DocumentRequestUpdate into an updateServiceRequest call, copying its fields by name so
 * only the access token is supplied at call time; the server's reply string is returned as is.
 */
package com.telberel.mydasma

internal class UpdateServiceRequestAction(
    private val api: ApiClient,
    private val request: DocumentRequestUpdate
) {
    suspend operator fun invoke(accessToken: String): String =
        api.updateServiceRequest(
            accessToken = accessToken,
            referenceNo = request.referenceNo,
            requestAction = request.requestAction,
            message = request.message,
            rowVersion = request.rowVersion,
            corrections = request.corrections,
            attachments = request.attachments
        )
}
