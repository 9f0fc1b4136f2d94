package com.telberel.mydasma

/**
 * The catalog code of a filed document request. Older requests carry none, so the barangay's
 * catalog is asked for the service of the same name; blank when it offers none.
 */
internal suspend fun resolveDocumentServiceCode(
    gateway: DocumentClearanceGateway,
    service: ServiceDetails,
    serviceName: String,
): String = service.serviceCode.ifBlank {
    gateway.loadCatalog(service.barangay).services.firstOrNull { it.name == serviceName }?.code.orEmpty()
}
