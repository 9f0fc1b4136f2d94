/*
 * One source an assistant answer cites, given as id, label, URL and fingerprint strings.
 */
package com.telberel.mydasma

data class CitizenAiSource(
    val id: String,
    val label: String,
    val url: String,
    val fingerprint: String,
)
