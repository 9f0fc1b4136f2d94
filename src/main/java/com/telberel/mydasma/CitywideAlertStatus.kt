/*
 * Lists the nine alert states that CitywideAlertStatusPolicy.evaluate can return.
 */
package com.telberel.mydasma

enum class CitywideAlertStatus {
    NOT_CONFIGURED,
    SERVER_UNVERIFIED,
    SERVER_NOT_READY,
    APP_CONFIGURATION_MISMATCH,
    DISABLED,
    ANDROID_PERMISSION_REQUIRED,
    CONNECTING,
    RETRYING,
    READY
}
