/*
 * One request timeline entry; every field, timestamp included, is a plain string.
 */
package com.telberel.mydasma

data class RequestTimelineEvent(
    val status: String,
    val title: String,
    val details: String,
    val createdAt: String,
)
