/*
 * Citizen account profile data; id defaults to 0 when not supplied.
 */
package com.telberel.mydasma

data class CitizenAccount(
    val fullName: String,
    val email: String,
    val pendingEmail: String,
    val contactNo: String,
    val barangay: String,
    val profilePhotoUrl: String,
    val emailVerified: Boolean,
    val id: Long = 0L
)
