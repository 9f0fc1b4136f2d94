/*
 * Sets the produced state to a highlight slide's bitmap. The cache lookup and any decode run on
 * the IO dispatcher, so the caller's thread is not blocked. The value is null when the bitmap
 * cannot be decoded.
 */
package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.produceHomeHighlightBitmap(
    bitmapCache: ConcurrentHashMap<String, Bitmap>,
    slide: HomeCityHighlight,
    context: Context
) {
    value = withContext(Dispatchers.IO) {
        loadHomeHighlightBitmap(
            bitmapCache = bitmapCache,
            slide = slide,
            context = context
        )
    }
}
