/*
 * Immutable data for one action field; by default it is a non-required "text" field with maxLength
 * 500 and no options, parent or value.
 */
package com.telberel.mydasma

data class CitizenRequestActionField(
    val key: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val dependsOn: String = "",
    val optionsByParent: Map<String, List<String>> = emptyMap(),
    val maxLength: Int = 500,
    val value: String = ""
)
