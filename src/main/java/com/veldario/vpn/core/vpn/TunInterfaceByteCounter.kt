/*
 * Sums the receive and transmit byte columns of every /proc/net/dev row whose interface name is
 * tun followed by digits. snapshot reads the file and yields null on any failure; parse yields
 * null when no such row had both counters readable.
 */
package com.veldario.vpn.core.vpn

import java.io.File

/**
 * Reads Linux's per-interface byte counters from the `/proc/net/dev` table and sums the
 * rx/tx bytes of every `tunN` interface.
 */
internal object TunInterfaceByteCounter {
    private const val PROC_NET_DEV = "/proc/net/dev"
    private val TUN_INTERFACE = Regex("tun\\d+")
    private val WHITESPACE = Regex("\\s+")
    private const val RX_BYTES_INDEX = 1
    private const val TX_BYTES_INDEX = 9

    fun snapshot(path: String = PROC_NET_DEV): TunInterfaceBytes? = runCatching {
        parse(File(path).readLines())
    }.getOrNull()

    fun parse(lines: Iterable<String>): TunInterfaceBytes? {
        var rxBytes = 0L
        var txBytes = 0L
        var summedAnyInterface = false
        for (line in lines) {
            // Spacing the first colon splits a glued row like "tun0:500 ..." so that field 1 is rx
            // bytes and field 9 is tx bytes.
            val fields = line.replaceFirst(":", ": ").trim().split(WHITESPACE)
            val interfaceName = fields.firstOrNull()?.removeSuffix(":") ?: continue
            if (!interfaceName.matches(TUN_INTERFACE) || fields.size <= TX_BYTES_INDEX) continue
            val rx = fields[RX_BYTES_INDEX].toLongOrNull() ?: continue
            val tx = fields[TX_BYTES_INDEX].toLongOrNull() ?: continue
            rxBytes += rx
            txBytes += tx
            summedAnyInterface = true
        }
        return if (summedAnyInterface) TunInterfaceBytes(rxBytes, txBytes) else null
    }
}
