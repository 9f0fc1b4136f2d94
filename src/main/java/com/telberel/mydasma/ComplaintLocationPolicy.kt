/*
 * Decides whether a complaint's location step may continue: an address is always required, and an
 * unlisted area also needs review support, a reported area and a landmark.
 */
package com.telberel.mydasma

object ComplaintLocationPolicy {
    const val REVIEW_CONTRACT_VERSION = 2

    fun canContinue(
        reviewSupported: Boolean,
        unlisted: Boolean,
        selectedArea: String,
        canonicalAreas: List<String>,
        reportedArea: String,
        address: String,
        landmark: String
    ): Boolean {
        if (address.isBlank()) return false
        return if (unlisted) {
            reviewSupported
                && reportedArea.trim().length > 0
                && landmark.trim().length > 0
        } else {
            // An empty selection passes; a non-empty one must equal a canonical entry exactly, so
            // "north " fails against "north".
            selectedArea.isBlank() || canonicalAreas.contains(selectedArea)
        }
    }
}
