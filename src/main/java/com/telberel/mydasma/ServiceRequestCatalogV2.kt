/*
 * Catalog of requestable services, with a contract-version check and a lookup by display name or
 * service code.
 */
package com.telberel.mydasma

data class ServiceRequestCatalogV2(
    val contractVersion: Int = 0,
    val catalogVersion: String = "",
    val privacyNoticeVersion: String = "",
    val services: List<ServiceCatalogItemV2> = emptyList()
) {
    /**
     * True only for contract version 2 with a non-blank catalog version, so a default-built
     * catalog gives false.
     */
    val isAuthoritative: Boolean
        get() = contractVersion == 2 && catalogVersion.isNotBlank()

    fun serviceFor(displayName: String): ServiceCatalogItemV2? {
        val key = displayName.trim()
        // Trimmed input matches a name or service code ignoring case; the first match in list
        // order wins, else null.
        return services.firstOrNull { service ->
            service.name.equals(key, ignoreCase = true) ||
                service.serviceCode.equals(key, ignoreCase = true)
        }
    }
}
