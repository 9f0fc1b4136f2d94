/*
 * Pairs a client registration ID with its JSON body as one value.
 */
package com.telberel.mydasma

import org.json.JSONObject

data class FrozenResidentSubmission(
    val clientRegistrationId: String,
    val body: JSONObject
)
