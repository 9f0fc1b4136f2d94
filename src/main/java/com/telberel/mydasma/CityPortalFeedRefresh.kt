package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the server for the city portal feed after the saved copy has shown. The saved copy's etag
 * goes along only while that copy is on screen, so a "not modified" answer always has a feed to
 * keep; it then counts as fresh again. A failure leaves whatever is shown.
 */
internal suspend fun refreshCityPortalFeed(api: ApiClient, cache: EncryptedCityPortalCache, feed: MutableState<CityPortalFeed?>) {
    val saved = withContext(Dispatchers.IO) { CityPortalCacheLoad(cache)() }
    val result = try {
        api.cityPortalFeed(saved?.etag.orEmpty().takeIf { feed.value != null }.orEmpty())
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        return
    }
    if (result.notModified) {
        withContext(Dispatchers.IO) { cache.touch() }
        feed.value = feed.value?.copy(isStale = false)
        return
    }
    val fresh = result.feed ?: return
    feed.value = fresh
    withContext(Dispatchers.IO) { cache.save(result.rawPayload, result.etag) }
}
