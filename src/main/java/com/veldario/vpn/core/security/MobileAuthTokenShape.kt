package com.veldario.vpn.core.security

/**
 * Shape checks for the mobile-auth tokens the backend issues, and the guard that keeps VPN config
 * material (share links, core JSON, WireGuard keys) out of identifiers and free text sent to it.
 */
object MobileAuthTokenShape {
    // Opaque bearer: 32 to 512 URL-safe characters; '.' allows JWT-style tokens.
    private val MOBILE_SESSION_TOKEN = Regex("^[A-Za-z0-9._~-]{32,512}$")
    private val EMAIL_VERIFICATION_TOKEN = Regex("^[A-Za-z0-9_-]{16,256}$")

    private val SHARE_LINK = Regex(
        """(?i)\b(?:vless|vmess|trojan|ss|ssr|hysteria|hysteria2|hy2|tuic|wireguard|wg|socks|socks5)://""",
    )
    private val CORE_CONFIG_KEY = Regex("""(?i)"(?:outbounds|inbounds)"\s*:""")
    private val WIREGUARD_KEY = Regex("""(?i)\b(?:PrivateKey|PresharedKey)\s*=""")

    fun looksLikeMobileSessionToken(token: String): Boolean = MOBILE_SESSION_TOKEN.matches(token)

    fun looksLikeEmailVerificationToken(token: String): Boolean = EMAIL_VERIFICATION_TOKEN.matches(token)

    fun containsConfigMaterial(value: String): Boolean =
        SHARE_LINK.containsMatchIn(value) ||
            CORE_CONFIG_KEY.containsMatchIn(value) ||
            WIREGUARD_KEY.containsMatchIn(value)
}
