package com.telberel.mydasma

object RetainedWorkPolicy {
    /**
     * Seven days, 604,800,000 ms.
     */
    const val RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * Lock times up to five minutes after now still pass, allowing for clock skew.
     */
    private const val MAX_FUTURE_SKEW_MS = 5L * 60L * 1000L

    // Restorable only for the same signed-in owner, with a lock time that is not too far
    // in the future and still inside the retention period.
    fun canRestore(owner: Long, lockedAt: Long, authenticatedOwner: Long, now: Long): Boolean {
        return owner > 0L &&
            owner == authenticatedOwner &&
            lockedAt > 0L &&
            lockedAt <= now + MAX_FUTURE_SKEW_MS &&
            now - lockedAt <= RETENTION_MS
    }
}
