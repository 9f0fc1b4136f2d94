/*
 * Looks up a highlight slide's bitmap by its asset name in the shared cache, and decodes and
 * caches it on a miss.
 */
package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

internal fun loadHomeHighlightBitmap(
    bitmapCache: ConcurrentHashMap<String, Bitmap>,
    slide: HomeCityHighlight,
    context: Context
): Bitmap? =
    bitmapCache[slide.assetName]
        ?: decodeHomeHighlightBitmap(context, slide.assetName)?.also {
            // A failed decode returns null and is not cached, so each later call tries decoding
            // again.
            bitmapCache[slide.assetName] = it
        }
