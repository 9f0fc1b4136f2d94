/*
 * Accepts only when both project IDs, after trimming, are non-empty and identical; null or blank
 * on either side fails.
 */
package com.telberel.mydasma

object FirebaseProjectIdentityPolicy {
    fun matches(appProjectId: String?, senderProjectId: String?): Boolean {
        val expected = appProjectId?.trim().orEmpty()
        val actual = senderProjectId?.trim().orEmpty()
        return expected.isNotEmpty() && actual.isNotEmpty() && expected == actual
    }
}
