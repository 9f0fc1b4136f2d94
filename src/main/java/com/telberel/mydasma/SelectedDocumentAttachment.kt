/*
 * Carries a chosen document's requirement code, URI string, name, type and byte size.
 */
package com.telberel.mydasma

internal data class SelectedDocumentAttachment(
    val requirementCode: String,
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long
)
