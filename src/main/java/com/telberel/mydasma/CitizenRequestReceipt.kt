/*
 * Receipt details for a request; every field defaults to an empty string.
 */
package com.telberel.mydasma

data class CitizenRequestReceipt(
    val reference: String = "",
    val issuedAt: String = "",
    val documentUrl: String = "",
    val verificationUrl: String = ""
)
