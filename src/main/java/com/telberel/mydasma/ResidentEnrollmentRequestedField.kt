/*
 * Describes one requested form field; unless set otherwise, it is required and typed "text".
 */
package com.telberel.mydasma

data class ResidentEnrollmentRequestedField(
    val key: String,
    val label: String,
    val required: Boolean = true,
    val inputType: String = "text",
)
