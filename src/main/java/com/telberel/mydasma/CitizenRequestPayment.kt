/*
 * Payment details for a request, defaulting to empty text, a zero amount and PHP currency.
 */
package com.telberel.mydasma

data class CitizenRequestPayment(
    val status: String = "",
    val amount: Double = 0.0,
    val currency: String = "PHP",
    val reference: String = "",
    val instructions: String = "",
    val receiptUrl: String = ""
)
