/*
 * Parses an API base URL string into a bare origin of protocol, host and port, rejecting anything
 * more, and copies that origin onto Ktor URL builders so request paths and queries are set
 * separately.
 */
package com.veldario.vpn.core.network

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url

internal data class VeldarioApiBaseUrl(
    val protocol: URLProtocol,
    val host: String,
    val port: Int,
) {
    /**
     * Overwrites only protocol, host and port; any path or query already on the builder is kept.
     */
    fun applyTo(builder: URLBuilder) {
        builder.protocol = protocol
        builder.host = host
        builder.port = port
    }

    companion object {
        /**
         * Each failed check throws IllegalArgumentException through require.
         */
        fun parse(baseUrl: String): VeldarioApiBaseUrl {
            val parsed = Url(baseUrl.trim())
            require(parsed.host.isNotBlank()) { "api base url host is required" }
            require(parsed.protocol == URLProtocol.HTTP || parsed.protocol == URLProtocol.HTTPS) {
                "api base url must use http or https"
            }
            require(parsed.user.isNullOrBlank() && parsed.password.isNullOrBlank()) {
                "api base url must not include credentials"
            }
            // A lone trailing slash is allowed, but a path such as /v1, a query, a fragment or a
            // bare trailing '?' is rejected.
            require(
                (parsed.encodedPath.isBlank() || parsed.encodedPath == "/") &&
                    parsed.encodedQuery.isBlank() &&
                    parsed.fragment.isBlank() &&
                    !parsed.trailingQuery
            ) {
                "api base url must be an origin without path, query, or fragment"
            }
            // Stores Ktor's resolved port, so an omitted port becomes the protocol default, e.g.
            // 443 for https.
            return VeldarioApiBaseUrl(
                protocol = parsed.protocol,
                host = parsed.host,
                port = parsed.port,
            )
        }
    }
}
