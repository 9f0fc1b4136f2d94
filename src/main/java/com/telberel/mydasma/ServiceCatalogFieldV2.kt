/*
 * Describes a catalog field, defaulting to optional text with no options.
 */
package com.telberel.mydasma

data class ServiceCatalogFieldV2(
    val key: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val maxLength: Int = 500
)
