/*
 * Function-typed reachability probe that passes host, port and timeout straight to the engine's
 * direct connect.
 */
package com.veldario.vpn.desktop.vpn

class LocalLinkReachable(private val engine: DesktopEnginePort) : (String, Int, Long) -> Boolean {
    override operator fun invoke(host: String, portNumber: Int, timeoutMs: Long): Boolean =
        engine.directConnect(host, portNumber, timeoutMs)
}
