package com.telberel.mydasma

/**
 * Sends an action and message for an existing request; the remaining update fields keep their defaults.
 */
internal suspend fun updateServiceRequestConfirmation(
    client: ApiClient,
    reference: String,
    requestAction: String,
    message: String,
    accessToken: String,
): String = client.updateServiceRequest(accessToken, reference, requestAction, message)
