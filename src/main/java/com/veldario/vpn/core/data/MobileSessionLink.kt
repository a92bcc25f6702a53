package com.veldario.vpn.core.data

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.security.MobileAuthTokenShape
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Reads sign-in tokens from the app's own deep links: `<scheme>://auth?token=…` carries a mobile
 * session token, `<scheme>://verify-email?token=…` an e-mail verification token. Any other shape,
 * or a token of the wrong shape, gives null.
 */
object MobileSessionLink {
    fun tokenFromUrl(url: String): String? =
        tokenFrom(url, "auth")?.takeIf(MobileAuthTokenShape::looksLikeMobileSessionToken)

    fun emailVerificationTokenFromUrl(url: String): String? =
        tokenFrom(url, "verify-email")?.takeIf(MobileAuthTokenShape::looksLikeEmailVerificationToken)

    private fun tokenFrom(url: String, host: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        // Credentials, a port, or another scheme, host or path yield null.
        if (uri.scheme != AppBrand.current.scheme || uri.host != host || !uri.userInfo.isNullOrBlank() || uri.port != -1) return null
        if (!uri.path.isNullOrBlank() && uri.path != "/") return null
        return uri.rawQuery?.split('&')?.firstNotNullOfOrNull { item ->
            val key = runCatching { URLDecoder.decode(item.substringBefore('='), StandardCharsets.UTF_8.name()) }.getOrNull()
            if (key != "token") return@firstNotNullOfOrNull null
            runCatching { URLDecoder.decode(item.substringAfter('=', ""), StandardCharsets.UTF_8.name()) }.getOrNull()
        }?.trim()?.takeIf { it.isNotEmpty() }
    }
}
