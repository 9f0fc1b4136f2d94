package com.telberel.mydasma

/**
 * Saves the refreshed payload to the encrypted cache, always passing false first.
 */
internal fun refreshDashboardSave(
    dashboardCache: EncryptedDashboardCache,
    payload: String
) {
    dashboardCache.save(false, payload)
}
