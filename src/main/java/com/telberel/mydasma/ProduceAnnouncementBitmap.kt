/*
 * Loads an announcement's bitmap on the IO dispatcher and stores it, possibly null, as the
 * produced state value.
 */
package com.telberel.mydasma

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.produceAnnouncementBitmap(
    item: Announcement,
) {
    // Image is loaded off the main thread
    value = withContext(Dispatchers.IO) { loadAnnouncementBitmap(item) }
}
