package com.telberel.mydasma

/** One answered form field of a service request, as the request's details list it. */
data class RequestDetailField(
    val label: String,
    val value: String
)
