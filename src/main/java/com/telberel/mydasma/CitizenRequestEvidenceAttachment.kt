/*
 * Describes one evidence file attached to a request action; only id lacks a default.
 */
package com.telberel.mydasma

data class CitizenRequestEvidenceAttachment(
    val id: Long,
    val formalActionNo: String = "",
    val action: String = "",
    val originalName: String = "",
    val mimeType: String = "",
    val fileSize: Long = 0,
    val sha256: String = "",
    val createdAt: String = "",
    val downloadUrl: String = "",
)
