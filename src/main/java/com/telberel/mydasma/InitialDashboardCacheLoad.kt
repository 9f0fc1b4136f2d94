package com.telberel.mydasma

/** Loads the cached dashboard and its save time, scoped by whether a session existed at start. */
internal class InitialDashboardCacheLoad(
    private val dashboardCache: EncryptedDashboardCache,
    private val initialSession: ApiSession?,
    private val api: ApiClient
) {
    suspend operator fun invoke(): Pair<Dashboard?, Long> {
        // The same session flag selects both the payload and its save time.
        val cachedPayload = dashboardCache.read(initialSession != null)
        // A null payload gives a null dashboard without calling the parser.
        val cachedDashboard = cachedPayload?.let(api::dashboardFromCachedPayload)
        val cachedSavedAtMillis = dashboardCache.savedAtMillis(initialSession != null)
        return cachedDashboard to cachedSavedAtMillis
    }
}
