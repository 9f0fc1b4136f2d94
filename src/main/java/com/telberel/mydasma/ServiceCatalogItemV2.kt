/*
 * Carries one catalog service's availability, fee, appointment settings, requirements and form
 * fields, and derives two flags from the appointment settings.
 */
package com.telberel.mydasma

data class ServiceCatalogItemV2(
    val serviceCode: String,
    val name: String,
    val category: String,
    val available: Boolean = false,
    val unavailableMessage: String = "",
    val privacyNoticeVersion: String = "",
    val feeAmount: Double = 0.0,
    val feeCurrency: String = "PHP",
    val processingTime: String = "",
    val appointmentRequired: Boolean = false,
    val appointmentStage: String = "",
    val paymentPreferences: List<String> = emptyList(),
    val waiverPolicy: String = "",
    val requirements: List<ServiceCatalogRequirementV2> = emptyList(),
    val fields: List<ServiceCatalogFieldV2> = emptyList()
) {
    /**
     * True only if an appointment is required and the stage is "Application" in any letter case,
     * so "application" gives true and "Release" false.
     */
    val requiresApplicationHold: Boolean
        get() = appointmentRequired && appointmentStage.equals("Application", ignoreCase = true)

    /**
     * Needs the service to be available, and a required appointment needs some non-blank stage.
     */
    val canSubmitInSimpleFlow: Boolean
        get() = available && (!appointmentRequired || appointmentStage.isNotBlank())
}
