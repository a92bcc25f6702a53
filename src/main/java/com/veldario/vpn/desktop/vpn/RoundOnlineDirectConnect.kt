/*
 * Returns the given port's directConnect as a function value bound to that port.
 */
package com.veldario.vpn.desktop.vpn

fun roundOnlineDirectConnect(port: DesktopEnginePort): (String, Int, Long) -> Boolean = port::directConnect
