/*
 * Holds one report's details; id defaults to 0 and the last three text fields to empty strings.
 */
package com.telberel.mydasma

data class TransparencyReport(
    val title: String,
    val summary: String,
    val reportType: String,
    val periodLabel: String,
    val documentUrl: String,
    val id: Long = 0,
    val barangayName: String = "",
    val publisherName: String = "",
    val publishedAt: String = "",
)
