/*
 * Carries a news card's expanded flag together with its see-more and hide callbacks.
 */
package com.telberel.mydasma

internal data class CitizenNewsCardExpansion(
    val expanded: Boolean,
    val onSeeMore: () -> Unit,
    val onHide: () -> Unit,
)
