package com.telberel.mydasma

/**
 * One office number from the dashboard. Emergency lines are kept apart from the office contacts
 * that the help dialog offers.
 */
data class Hotline(
    val officeName: String,
    val category: String,
    val contactNo: String,
    val notes: String = "",
    val isEmergency: Boolean = false
)
