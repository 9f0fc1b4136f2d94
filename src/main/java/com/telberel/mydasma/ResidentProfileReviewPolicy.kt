/*
 * Builds the final-review blocking messages in a fixed order, one per failed check. Every input
 * except the consent basis is a flag the caller has already computed.
 */
package com.telberel.mydasma

fun residentProfileReviewBlockingIssues(
    residentPhotoPresent: Boolean,
    residentPhotoCapturedAtPresent: Boolean,
    photoConsentBasis: String,
    isMinor: Boolean,
    contactIsValid: Boolean,
    residentEmailIsValid: Boolean,
    classificationClaimsReady: Boolean,
    populationClaimsReady: Boolean
): List<String> = buildList {
    // Using when means at most one photo message appears, and the capture time is only checked
    // once a photo exists.
    when {
        !residentPhotoPresent ->
            add("Take the resident's live photo with Camera. A residency evidence file does not replace the live photo.")
        !residentPhotoCapturedAtPresent ->
            add("Retake the resident's live photo so its capture time is recorded.")
    }
    if (photoConsentBasis.isBlank()) add("Select the Photo Consent Basis.")
    else if (isMinor && photoConsentBasis != "Parent or guardian consent") {
        add("For a minor, select Parent or guardian consent.")
    }
    if (!contactIsValid) add("Enter a valid Philippine mobile number (09XXXXXXXXX or +639XXXXXXXXX), or leave it blank.")
    if (!residentEmailIsValid) add("Enter a valid resident profile email, or leave the optional field blank.")
    if (!classificationClaimsReady) add("Complete the issuer and effective date for every selected classification.")
    if (!populationClaimsReady) add("Complete the source, assessment date, and effective date for every Yes or No population assessment.")
}
