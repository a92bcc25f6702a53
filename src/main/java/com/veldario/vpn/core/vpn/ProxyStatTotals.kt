package com.veldario.vpn.core.vpn

/**
 * Accumulator of the session's proxy statistics.
 * A zero or negative read value does not change the total.
 */
internal object ProxyStatTotals {
    /**
     * E.g. total 1000 with read 512 gives 1512; read -1 keeps 1000.
     */
    fun accumulate(total: Long, read: Long): Long =
        if (read > 0L) total + read else total
}
