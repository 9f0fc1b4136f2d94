package com.telberel.mydasma

import android.net.Uri

internal class CameraCaptureLauncher(
    private val busy: () -> Boolean,
    private val capture: (Uri) -> Unit,
) {
    fun isBusy(): Boolean = busy()

    /**
     * launch never consults busy. Any busy check is left to callers via isBusy.
     */
    fun launch(uri: Uri) {
        capture(uri)
    }
}
