/*
 * Lists the three steps a password recovery flow can choose between.
 */
package com.telberel.mydasma

internal enum class CitizenPasswordRecoveryAction {
    WAIT,
    FOCUS_EMAIL,
    REQUEST_LINK,
}
