package com.veldario.vpn.core.vpn

/**
 * Holds the per-session local-proxy credentials for the probe path.
 *
 * A volatile holder; null whenever the local proxy is not established.
 */
internal object VpnLocalProxy {
    /**
     * Volatile so a reader on another thread sees the latest assignment or clear.
     */
    @Volatile var info: LocalProxyInfo? = null
}
