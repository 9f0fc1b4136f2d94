/*
 * Holds one correction field, defaulting to an optional, empty "text" input with maxLength 500.
 */
package com.telberel.mydasma

data class ServiceCorrectionField(
    val key: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val maxLength: Int = 500,
    val value: String = ""
)
