/*
 * Holds one payment choice, enabled and with an empty description unless told otherwise.
 */
package com.telberel.mydasma

data class DocumentPaymentOption(
    val code: String,
    val label: String,
    val description: String = "",
    val enabled: Boolean = true
)
