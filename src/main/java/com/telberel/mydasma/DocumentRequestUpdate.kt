/*
 * Request action for one reference number and row version, with optional message, corrections and
 * attachments.
 */
package com.telberel.mydasma

data class DocumentRequestUpdate(val referenceNo: String, val rowVersion: Int, val requestAction: String, val message: String = "", val corrections: Map<String, String> = emptyMap(), val attachments: List<DocumentApplicationAttachment> = emptyList())
