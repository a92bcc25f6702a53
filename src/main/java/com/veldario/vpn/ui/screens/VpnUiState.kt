/*
 * Connection states for the VPN screen, each carrying a Persian display label.
 */
package com.veldario.vpn.ui.screens

enum class VpnUiState(val label: String) {
    Disconnected("قطع"),
    Starting("در حال اتصال"),
    Reconnecting("در حال اتصال مجدد"),
    Disconnecting("در حال قطع"),
    Connected("متصل"),
    Failed("ناموفق"),
}
