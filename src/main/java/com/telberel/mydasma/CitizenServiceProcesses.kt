/*
 * Fixed request-type names offered to citizens, with official documents kept separate from other
 * barangay services. allTypes joins the two lists with documents first.
 */
package com.telberel.mydasma

object CitizenServiceProcesses {
    val documentTypes = listOf(
        "Barangay Clearance",
        "Certificate of Residency",
        "Certificate of Indigency",
        "Certificate of Good Moral",
        "First-Time Jobseeker Certification",
        "Barangay ID",
        "Business Clearance"
    )
    val barangayServiceTypes = listOf(
        "Civil Registry / PSA Referral",
        "Senior Citizen / PWD Service",
        "Health Center / BHW Service",
        "Social Assistance / Ayuda",
        "Other City / Barangay Service"
    )
    val allTypes = documentTypes + barangayServiceTypes
}
