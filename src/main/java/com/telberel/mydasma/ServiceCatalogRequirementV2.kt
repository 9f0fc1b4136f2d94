/*
 * Describes one service requirement; uploads default to one file of at most 10 × 1024 × 1024
 * bytes.
 */
package com.telberel.mydasma

data class ServiceCatalogRequirementV2(
    val code: String,
    val label: String,
    val instructions: String = "",
    val required: Boolean = true,
    val uploadRequired: Boolean = false,
    val maxFiles: Int = 1,
    val maxFileSizeBytes: Long = 10L * 1024 * 1024,
    val allowedMimeTypes: List<String> = emptyList()
)
