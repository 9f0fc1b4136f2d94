package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/** The root's dashboard, notice and error holders, read and written the same way everywhere. */
internal fun readDashboard(dashboard: MutableState<Dashboard?>): Dashboard? = dashboard.value

internal fun writeDashboard(dashboard: MutableState<Dashboard?>, value: Dashboard?) {
    dashboard.value = value
}

internal fun setNotice(notice: MutableState<String?>, message: String?) {
    notice.value = message
}

internal fun setError(error: MutableState<String?>, message: String?) {
    error.value = message
}
