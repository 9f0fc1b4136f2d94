package com.telberel.mydasma

/**
 * Delegates to loadComplaintImage with the access token and returns its bitmap or null.
 */
internal suspend fun loadProfilePhoto(
    account: CitizenAccount,
    accessToken: String,
): android.graphics.Bitmap? = loadComplaintImage(account.profilePhotoUrl, accessToken)
