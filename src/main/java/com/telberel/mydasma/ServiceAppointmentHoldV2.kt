/*
 * Describes a held appointment slot whose activity is judged from its expiry epoch.
 */
package com.telberel.mydasma

data class ServiceAppointmentHoldV2(
    val holdReference: String,
    val holdToken: String,
    val catalogVersion: String,
    val serviceCode: String,
    val serviceDate: String,
    val sessionCode: String,
    val sessionLabel: String,
    val holdExpiresAt: String,
    val holdExpiresAtEpoch: Long,
    val serverTimeEpoch: Long = 0
) {
    fun isActive(nowEpoch: Long): Boolean {
        // Needs both strings non-blank; an expiry equal to nowEpoch counts as expired.
        return holdReference.isNotBlank() &&
            holdToken.isNotBlank() &&
            holdExpiresAtEpoch > nowEpoch
    }
}
