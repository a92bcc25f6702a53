package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.platform.Uri
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Extracts a service import reference from the app's own `add` deep link.
 *
 * Only the exact trusted add link can reach [serviceImportReferenceForSubmit]; any other
 * URL shape yields no reference.
 */
object ServiceImportDeepLink {
    fun referenceFrom(uri: Uri?): String? {
        if (uri == null) return null
        return referenceFromUrl(uri.toString())
    }

    fun referenceFromUrl(url: String): String? {
        val raw = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        if (!isTrustedAddLink(raw)) return null
        val query = raw.rawQuery ?: return null
        // The first value that serviceImportReferenceForSubmit accepts wins; later url parameters
        // are not tried.
        queryParameterValues(query, setOf("url")).firstNotNullOfOrNull { candidate ->
            serviceImportReferenceForSubmit(candidate)
        }?.let { return it }
        return null
    }

    // Only the one canonical shape is trusted: the app's own scheme, host `add`, an empty
    // or root path, and no userinfo or port.
    private fun isTrustedAddLink(uri: URI): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        // Scheme and host are lower-cased first, so the brand scheme must be lower case to ever
        // match.
        if (scheme != AppBrand.current.scheme || host != "add") return false
        val path = uri.path.orEmpty()
        if (path.isNotBlank() && uri.path != "/") return false
        // A port of -1 means the URL carried no port.
        if (!uri.rawUserInfo.isNullOrBlank() || uri.port != -1) return false
        return true
    }

    // Decoded values of the query parameters whose decoded, lower-cased name is in [keys];
    // blank or undecodable values are skipped.
    private fun queryParameterValues(query: String, keys: Set<String>): List<String> =
        query.split('&').asSequence().mapNotNull { pair ->
            val rawName = pair.substringBefore('=', missingDelimiterValue = "")
            // The query is split on raw & before decoding, so an encoded %26 stays inside its
            // value.
            val rawValue = pair.substringAfter('=', missingDelimiterValue = "")
            val name = percentDecodeOrNull(rawName)?.lowercase(Locale.US) ?: return@mapNotNull null
            if (name !in keys || rawValue.isBlank()) return@mapNotNull null
            percentDecodeOrNull(rawValue)
        }.toList()

    /**
     * URLDecoder maps + to a space; a malformed escape such as %zz gives null instead of throwing.
     */
    private fun percentDecodeOrNull(value: String): String? =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()
}
