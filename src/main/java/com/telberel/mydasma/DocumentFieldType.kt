/*
 * Maps each form field type to its wire string and back.
 */
package com.telberel.mydasma

enum class DocumentFieldType(val wireValue: String) {
    TEXT("text"),
    MULTILINE("multiline"),
    PHONE("phone"),
    NUMBER("number"),
    SELECT("select");

    companion object {
        /**
         * Trims and lowercases the input first, so " Select " gives SELECT, while unknown or blank
         * values fall back to TEXT.
         */
        fun fromWire(value: String): DocumentFieldType =
            entries.firstOrNull { it.wireValue == value.trim().lowercase() } ?: TEXT
    }
}
