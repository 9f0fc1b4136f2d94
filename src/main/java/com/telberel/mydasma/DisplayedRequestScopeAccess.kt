package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/** The query and group of the request list on screen, read and written the same way everywhere. */
internal fun readDisplayedRequestQuery(displayedRequestQuery: MutableState<String>): String = displayedRequestQuery.value

internal fun readDisplayedRequestGroup(displayedRequestGroup: MutableState<String>): String = displayedRequestGroup.value

internal fun writeDisplayedRequestQuery(displayedRequestQuery: MutableState<String>, query: String) {
    displayedRequestQuery.value = query
}

internal fun writeDisplayedRequestGroup(displayedRequestGroup: MutableState<String>, group: String) {
    displayedRequestGroup.value = group
}
