package com.veldario.vpn.desktop.vpn

/**
 * Sorts engine start failures: a local one (the TUN device or other plumbing on this machine)
 * says nothing about the route that was being started.
 */
internal object VpnStartFailures {
    private val LOCAL = Regex(
        "\\btun\\b|wintun|tun device|adapter|access is denied|permission denied|address already in use|" +
            "only one usage of each socket address",
        RegexOption.IGNORE_CASE,
    )

    fun isLocal(reason: String): Boolean = LOCAL.containsMatchIn(reason)
}
