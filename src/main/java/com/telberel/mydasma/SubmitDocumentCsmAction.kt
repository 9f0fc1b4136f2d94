/*
 * Binds a reference, rating and comment so the CSM submission can later run as a function of the
 * access token alone.
 */
package com.telberel.mydasma

internal class SubmitDocumentCsmAction(
    private val api: ApiClient,
    private val reference: String,
    private val overallRating: Int,
    private val comment: String
) : suspend (String) -> String {
    override suspend operator fun invoke(accessToken: String): String =
        api.submitDocumentCsm(accessToken, reference, overallRating, comment)
}
