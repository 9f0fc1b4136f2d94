/*
 * Holds a household selection token together with the head's name.
 */
package com.telberel.mydasma

data class MobileHouseholdChoice(
    val selectionToken: String,
    val headName: String
)
