package com.telberel.mydasma

/** Submits a registration request with this device's identifier. */
internal class CitizenRegistrationCall(
    private val api: ApiClient,
    private val request: CitizenRegistrationRequest,
    private val deviceId: String
) {
    /**
     * The caller supplies deviceId, and the API result is returned unchanged.
     */
    suspend operator fun invoke(): RegistrationResult = api.register(request, deviceId)
}
