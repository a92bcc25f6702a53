/*
 * Lists six connection states; declaration order fixes each constant's ordinal.
 */
package com.veldario.vpn.core.vpn

enum class VpnConnectionPhase {
    Disconnected,
    Connecting,
    Reconnecting,
    Disconnecting,
    Connected,
    Failed,
}
