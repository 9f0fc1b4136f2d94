/*
 * Describes one dynamic form field: its identity, input type, hints and allowed options.
 */
package com.telberel.mydasma

/**
 * With only code and label given, the result is an optional text field with a maxLength of 500.
 */
data class DocumentFormFieldDefinition(
    val code: String,
    val label: String,
    val type: DocumentFieldType = DocumentFieldType.TEXT,
    val required: Boolean = false,
    val placeholder: String = "",
    val helpText: String = "",
    val options: List<String> = emptyList(),
    val maxLength: Int = 500
)
