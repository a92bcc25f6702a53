/*
 * Returns the given port's directConnect as a bound function value.
 */
package com.veldario.vpn.desktop.vpn

fun wakeReconnectLinkOnlineDirectConnect(port: DesktopEnginePort): (String, Int, Long) -> Boolean = port::directConnect
