/*
 * Usable as a plain function; passes host, port and millisecond timeout unchanged to the engine's
 * direct connect.
 */
package com.veldario.vpn.desktop.vpn

class LinkReachabilityCheck(private val engine: DesktopEnginePort) : (String, Int, Long) -> Boolean {
    override operator fun invoke(host: String, portNumber: Int, timeoutMs: Long): Boolean =
        engine.directConnect(host, portNumber, timeoutMs)
}
