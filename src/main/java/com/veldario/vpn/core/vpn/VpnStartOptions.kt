package com.veldario.vpn.core.vpn

/**
 * The kill switch stays off unless the caller enables it.
 */
data class VpnStartOptions(
    val killSwitch: Boolean = false,
    // По умолчанию локальная сеть разрешена.
    val allowLan: Boolean = true,
)
