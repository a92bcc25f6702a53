/*
 * Function-typed route probe; its result is exactly what the engine's direct connect returns for
 * these arguments.
 */
package com.veldario.vpn.desktop.vpn

class RouteReachabilityCheck(private val engine: DesktopEnginePort) : (String, Int, Long) -> Boolean {
    override operator fun invoke(host: String, portNumber: Int, timeoutMs: Long): Boolean =
        engine.directConnect(host, portNumber, timeoutMs)
}
