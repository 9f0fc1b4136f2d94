package com.telberel.mydasma

/**
 * Thin wrapper. sessionIdentity is the sid that withFreshAccess supplies.
 */
internal suspend fun updateAccountProfile(
    api: ApiClient,
    sessionIdentity: String,
    fullName: String,
    contactNo: String
): CitizenAccount = api.updateProfile(sessionIdentity, fullName, contactNo)
