/*
 * Lets one owned attempt run at a time and numbers each one. cancel bumps the number, so a later
 * complete call for that attempt returns false.
 */
package com.telberel.mydasma

internal class CitizenPortalRetryGate {
    private var generation = 0L
    private var active = false

    @Synchronized
    fun begin(owned: Boolean): Long? {
        if (!owned || active) return null
        active = true
        generation += 1
        return generation
    }

    @Synchronized
    fun complete(attempt: Long, owned: Boolean): Boolean {
        if (!active || attempt != generation) return false
        active = false
        // After a match, the attempt is cleared even when owned is false.
        return owned
    }

    @Synchronized
    fun inFlight(): Boolean = active

    @Synchronized
    fun cancel() {
        generation += 1
        active = false
    }
}
