/*
 * Declares the suspending calls of resident enrollment: loading, saving and discarding a draft,
 * listing households and registered areas for a barangay, validating a location and prechecking an
 * identity.
 */
package com.telberel.mydasma

interface ResidentEnrollmentGateway {
    suspend fun loadDraft(): ResidentEnrollmentDraftState
    /**
     * expectedRevision pairs with the revision field of the ResidentEnrollmentDraftState this
     * returns.
     */
    suspend fun saveDraft(
        contactNo: String,
        identity: ResidentEnrollmentIdentity,
        expectedRevision: Long,
    ): ResidentEnrollmentDraftState
    suspend fun discardDraft(expectedRevision: Long): String
    suspend fun households(barangay: String, query: String): List<MobileHouseholdChoice>
    suspend fun registeredAreas(barangay: String): List<String>
    suspend fun validateLocation(
        barangay: String,
        registeredLocality: String,
        latitude: String,
        longitude: String,
        accuracyMeters: String,
        source: String,
        zoom: String,
    ): String
    suspend fun precheck(identity: ResidentEnrollmentIdentity, clientRegistrationId: String): String
}
