/*
 * Wraps one citizen request action as a suspend function of the token, forwarding the fixed input
 * to ApiClient.citizenRequestAction.
 */
package com.telberel.mydasma

internal class CitizenRequestActionCall(
    private val api: ApiClient,
    private val input: CitizenRequestActionInput
) : suspend (String) -> CitizenRequestActionResult {
    override suspend fun invoke(token: String): CitizenRequestActionResult =
        api.citizenRequestAction(token = token, input = input)
}
