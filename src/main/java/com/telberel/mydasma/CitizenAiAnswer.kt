/*
 * Carries one assistant reply: answer text plus structured items, cited sources, stated
 * limitations, the provider name and a fallback flag.
 */
package com.telberel.mydasma

data class CitizenAiAnswer(
    val requestId: String,
    val title: String,
    val answer: String,
    val items: List<CitizenAiItem>,
    val sources: List<CitizenAiSource>,
    val limitations: List<String>,
    val provider: String,
    val fallback: Boolean,
)
