/*
 * Returns directConnect bound to the given port, as a plain function value.
 */
package com.veldario.vpn.desktop.vpn

fun wakeReconnectIpAnsweredDirectConnect(port: DesktopEnginePort): (String, Int, Long) -> Boolean = port::directConnect
