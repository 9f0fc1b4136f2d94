/*
 * Suspends on the API create call and returns its String result unchanged.
 */
package com.telberel.mydasma

internal suspend fun sendServiceRequest(
    client: ApiClient,
    request: NewServiceRequest,
    accessToken: String,
): String = client.createServiceRequest(accessToken, request)
