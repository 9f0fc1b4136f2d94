/*
 * Holds one public complaint message; createdAt defaults to an empty string.
 */
package com.telberel.mydasma

data class ComplaintPublicMessage(
    val messageType: String,
    val message: String,
    val actorType: String,
    val attachmentCount: Int = 0,
    val createdAt: String = ""
)
