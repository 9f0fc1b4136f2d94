package com.telberel.mydasma

/**
 * Thin wrapper. token is the access token that withFreshAccess supplies.
 */
internal suspend fun updateAccountProfile(
    api: ApiClient,
    token: String,
    fullName: String,
    contactNo: String
): CitizenAccount = api.updateProfile(token, fullName, contactNo)
