package com.veldario.vpn.core.network

/** Injectable source of network byte snapshots, so tests can script counter
 *  sequences without a device. */
fun interface NetworkByteCounter {
    /**
     * Time comes from the caller, so a scripted sequence controls the clock too.
     */
    fun snapshot(nowMillis: Long): NetworkByteSnapshot
}
