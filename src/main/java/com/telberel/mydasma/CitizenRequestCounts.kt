/*
 * Pairs a complaint count with a service count as plain integers.
 */
package com.telberel.mydasma

data class CitizenRequestCounts(
    val complaint: Int,
    val service: Int
)
