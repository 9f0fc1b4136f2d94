package com.telberel.mydasma

internal object PendingCitizenPortal {
    /**
     * Holds at most one ticket, and replace drops any earlier ticket unseen.
     */
    private var ticket: PendingCitizenPortalTicket? = null

    @Synchronized
    fun replace(value: PendingCitizenPortalTicket) {
        ticket = value
    }

    // Hands out the pending ticket once and clears it.
    @Synchronized
    fun take(): PendingCitizenPortalTicket? = ticket.also { ticket = null }

    @Synchronized
    fun clear() {
        ticket = null
    }
}
