/*
 * A suspending wrapper that fetches the photo's url through loadAuthenticatedImage using the held
 * token.
 */
package com.telberel.mydasma

internal class ComplaintPhotoBitmapLoader(
    private val photo: ComplaintPhoto,
    private val accessToken: String,
) {
    suspend fun load() = loadAuthenticatedImage(photo.url, accessToken)
}
