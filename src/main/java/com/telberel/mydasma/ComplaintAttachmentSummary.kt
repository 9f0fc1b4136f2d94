/*
 * Holds an attachment's integer id, original file name and MIME type.
 */
package com.telberel.mydasma

data class ComplaintAttachmentSummary(val id: Int, val originalName: String, val mimeType: String)
