package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import java.net.URI
import java.util.Locale

/**
 * Host allowlist and URL guard for subscription URLs.
 *
 * Host comparisons are case-insensitive; URLs with userinfo are rejected
 * because they can disguise the real host. Plain HTTP is never allowed.
 */
object VeldarioPanelAllowlist {
    /**
     * Evaluated once, when the object is first used. Hosts must match exactly; subdomains are not
     * implied.
     */
    private val allowedHosts =
        AppBrand.current.subscriptionHosts.toSet()

    /**
     * True when the URL is a subscription URL this client is allowed to fetch:
     * either an allowlisted host, or an HTTPS dotted host on the default port
     * whose path has a non-empty segment after a `sub` segment.
     */
    fun isFetchableSubscriptionUrl(value: String): Boolean {
        // Allowlisted hosts skip the port, dotted-host and path checks below.
        if (isAllowedSubscriptionUrl(value)) {
            return true
        }
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        // A trailing dot is dropped, so "example.com." is checked as "example.com".
        val host = uri.host?.lowercase(Locale.US)?.trimEnd('.') ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            return false
        }
        // Real subscription authorities must be a dotted FQDN, so a single-label authority
        // is rejected before the token path can match.
        if (!host.contains('.')) {
            return false
        }
        // -1 means the URL names no port.
        if (uri.port != -1 && uri.port != 443) {
            return false
        }
        if (!uri.rawUserInfo.isNullOrBlank()) {
            return false
        }
        return hasSubToken(uri.rawPath)
    }

    /**
     * "/api/sub/abc" matches. "/sub" and "/sub/" do not, because no non-empty segment follows. The
     * match is case-sensitive and runs on the undecoded path.
     */
    private fun hasSubToken(rawPath: String?): Boolean =
        (rawPath ?: "").split('/').let { segments ->
            segments.indices.toList().dropLast(1).any { index ->
                segments[index] == "sub" && segments[index + 1].isNotEmpty()
            }
        }

    fun isAllowedSubscriptionUrl(value: String): Boolean {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            host in allowedHosts &&
            uri.rawUserInfo.isNullOrBlank()
    }
}
