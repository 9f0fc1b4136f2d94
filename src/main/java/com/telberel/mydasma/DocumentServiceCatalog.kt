/*
 * Bundles a barangay office's list of document service definitions with version, timezone,
 * generation time and the catalog's source.
 */
package com.telberel.mydasma

/**
 * Source defaults to LIVE unless set, and copy() can derive a catalog marked with another source.
 */
data class DocumentServiceCatalog(
    val version: String,
    val barangay: String,
    val officeName: String = "",
    val officeAddress: String = "",
    val timezone: String = "Asia/Manila",
    val generatedAt: String = "",
    val services: List<DocumentServiceDefinition>,
    val source: DocumentCatalogSource = DocumentCatalogSource.LIVE
)
