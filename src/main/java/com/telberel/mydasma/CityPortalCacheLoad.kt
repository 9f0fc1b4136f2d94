package com.telberel.mydasma

/** Reads the saved city portal payload. */
internal class CityPortalCacheLoad(
    private val cityPortalCache: EncryptedCityPortalCache
) {
    /**
     * The read result is returned as is, and null passes through.
     */
    suspend operator fun invoke(): CityPortalCachedPayload? = cityPortalCache.read()
}
