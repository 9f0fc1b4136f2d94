/*
 * Binds one DocumentServiceApplication to a suspend function that submits it with whatever session
 * token the caller supplies.
 */
package com.telberel.mydasma

private class DocumentServiceRequestCreator(
    private val api: ApiClient,
    private val application: DocumentServiceApplication
) : suspend (String) -> DocumentSubmissionResult {
    override suspend fun invoke(sessionToken: String): DocumentSubmissionResult = api.createDocumentServiceRequest(
        sessionToken,
        application
    )
}
