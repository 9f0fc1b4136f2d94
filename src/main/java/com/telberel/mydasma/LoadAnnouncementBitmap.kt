/*
 * Fetches the bitmap for an announcement's imageUrl, or null.
 */
package com.telberel.mydasma

internal suspend fun loadAnnouncementBitmap(item: Announcement): android.graphics.Bitmap? =
    loadAnnouncementImage(item.imageUrl)
