/*
 * Holds one immutable snapshot of citizen-facing data in a single value: theme, account, lookup
 * lists, published records, paging state, enrollment progress, push settings and profile setup.
 */
package com.telberel.mydasma

/**
 * As a data class, equality and copy() cover every property, so a changed themeRevision alone
 * makes two snapshots unequal; the first fifteen parameters have no defaults and must always be
 * passed, even when brandTheme or account is null.
 */
data class Dashboard(
    val brandTheme: CitizenBrandTheme?,
    val themeRevision: Int,
    val account: CitizenAccount?,
    val barangays: List<String>,
    val subdivisionsByBarangay: Map<String, List<String>>,
    val serviceCategories: List<String>,
    val serviceTypes: List<String>,
    val complaintCategories: List<String>,
    val complaintPriorities: List<String>,
    val announcements: List<Announcement>,
    val notifications: List<CitizenNotification>,
    val hotlines: List<Hotline>,
    val reports: List<TransparencyReport>,
    val actions: List<GovernmentAction>,
    val requests: List<CitizenRequest>,
    val reportsPage: PublicRecordPageInfo? = null,
    val actionsPage: PublicRecordPageInfo? = null,
    val serviceRequestCatalog: ServiceRequestCatalogV2 =
        ServiceRequestCatalogV2(),
    val complaintPrivacyNoticeVersion: String = "",
    val complaintLocationContractVersion: Int = 0,
    val requestPage: CitizenRequestPageInfo = CitizenRequestPageInfo(),
    val requestCounts: CitizenRequestCounts? = null,
    val residentEnrollment: ResidentEnrollmentTask? = null,
    val residentEnrollmentDraft: ResidentEnrollmentDraftState? = null,
    val citywidePushReady: Boolean = false,
    val citywidePushProjectId: String = "",
    val profileSetup: ResidentProfileSetup =
        ResidentProfileSetup("complete_profile", "", false, "", ""),
)
