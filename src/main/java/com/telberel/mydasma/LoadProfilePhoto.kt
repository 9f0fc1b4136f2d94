package com.telberel.mydasma

/**
 * Delegates to loadAuthenticatedImage with the access token and returns its bitmap or null.
 */
internal suspend fun loadProfilePhoto(
    account: CitizenAccount,
    accessToken: String,
): android.graphics.Bitmap? = loadAuthenticatedImage(account.profilePhotoUrl, accessToken)
