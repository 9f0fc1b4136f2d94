/*
 * Names the three origins a document catalog can be loaded from.
 */
package com.telberel.mydasma

enum class DocumentCatalogSource {
    LIVE,
    CACHED,
    BASIC_LEGACY,
}
