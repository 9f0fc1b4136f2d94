package com.telberel.mydasma

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * A serial queue for portal text persistence.
 *
 * Queue rejection is reported, never treated as a successful submit.
 */
class CitizenPortalCheckpointQueue(
    private val executor: ExecutorService = sharedExecutor,
) {
    @Volatile
    private var closed = false

    fun submit(action: () -> Unit): Boolean {
        // After close, nothing is queued and the caller sees false.
        if (closed) return false
        return try {
            // Errors inside the action are swallowed, so true only means queued, not completed.
            executor.execute {
                try {
                    action()
                } catch (_: Throwable) {
                    // Failures of a queued action are ignored.
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    fun close() {
        closed = true
        // The shared executor serves every instance, so it is never shut down. Only an injected
        // executor is.
        if (executor !== sharedExecutor) executor.shutdown()
    }

    private companion object {
        val sharedExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
