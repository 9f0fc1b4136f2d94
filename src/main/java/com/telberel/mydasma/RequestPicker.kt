package com.telberel.mydasma

/** The group picker's chip text: the group's shown name with its count when the server sent counts. */
internal fun requestPickerLabel(title: String, group: String, counts: CitizenRequestCounts?): String {
    val count = when (group) {
        "complaint" -> counts?.complaint
        "service" -> counts?.service
        else -> counts?.let { it.complaint + it.service }
    }
    return if (count == null) title else "$title ($count)"
}

/** The group's name in English and Filipino; a blank group is every request. */
internal fun requestPickerTitle(group: String): Pair<String, String> = when (group) {
    "complaint" -> "Complaints" to "Mga reklamo"
    "service" -> "Service requests" to "Mga kahilingan sa serbisyo"
    else -> "All requests" to "Lahat ng kahilingan"
}
