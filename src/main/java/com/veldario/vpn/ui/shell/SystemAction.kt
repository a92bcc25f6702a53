/*
 * Two-value enum telling the VpnSettings action apart from NetworkSettings.
 */
package com.veldario.vpn.ui.shell

enum class SystemAction {
    VpnSettings,
    NetworkSettings
}
