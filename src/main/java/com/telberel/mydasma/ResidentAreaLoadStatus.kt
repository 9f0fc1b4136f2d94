/*
 * Reload phase; FAILED is set when a finished load returns no list.
 */
package com.telberel.mydasma

enum class ResidentAreaLoadStatus {
    READY,
    LOADING,
    FAILED,
}
