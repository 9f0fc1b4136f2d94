/*
 * Keeps a generation per key so that stale checkpoints can be refused. Retiring bumps a shared
 * clock, and writeIfCurrent compares the expected generation under the same lock.
 */
package com.telberel.mydasma

internal class CitizenDraftCheckpointGenerations {
    private val generations = mutableMapOf<String, Long>()
    private var clock = 0L

    @Synchronized
    fun generation(key: String): Long = generations.getOrPut(key) { clock }

    /** Holds the lock while a checkpoint checks that its edit is current before storing it. */
    fun writeIfCurrent(
        key: String,
        expected: Long,
        permitted: () -> Boolean,
        write: () -> Boolean
    ): Boolean = synchronized(this) {
        if (generation(key) != expected || !permitted()) return false
        write()
    }

    @Synchronized
    fun retire(key: String, clear: () -> Unit) {
        clock += 1L
        generations[key] = clock
        clear()
    }

    @Synchronized
    fun retireAll(clear: () -> Unit) {
        clock += 1L
        // Cleared keys later resolve to the new clock. For example, a key captured at 0 reads 1
        // after this, so older writes fail.
        generations.clear()
        clear()
    }
}
