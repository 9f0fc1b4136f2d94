package com.telberel.mydasma

/**
 * Captures reference. Nothing is sent until the returned lambda runs with an access token.
 */
internal fun documentQueueStateLookup(
    api: ApiClient,
    reference: String,
): suspend (String) -> DocumentQueueState =
    { token -> api.documentQueueState(token, reference) }
