package com.veldario.vpn.core.vpn

/**
 * Describes a local SOCKS endpoint and the credentials used to authenticate to it.
 */
data class LocalProxyInfo(val host: String, val port: Int, val user: String, val pass: String)
