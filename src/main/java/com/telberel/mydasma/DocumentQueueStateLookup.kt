package com.telberel.mydasma

/**
 * Captures reference. Nothing is sent until the returned lambda runs with a session.
 */
internal fun documentQueueStateLookup(
    api: ApiClient,
    reference: String,
): suspend (String) -> DocumentQueueState =
    { activeSession -> api.documentQueueState(activeSession, reference) }
