package com.veldario.vpn.core.update

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Maps an update-download throwable to a short, stable `errorCode` token.
 *
 * Known messages are recognised by their exact text (or prefix) and mapped to
 * their own token; an "update download HTTP " message yields `http_` plus the
 * first three characters of the status. Everything else is classified by
 * exception type, falling back to the cause when the type alone says nothing.
 */
object UpdateErrorCode {
    fun of(error: Throwable?): String {
        if (error == null) return "unknown"
        val msg = error.message.orEmpty()
        return when {
            msg.startsWith("apk size mismatch") -> "size_mismatch"
            msg.startsWith("apk sha256 mismatch") -> "sha_mismatch"
            msg.startsWith("apk sha256 missing") -> "sha_missing"
            msg == "update download incomplete" -> "incomplete"
            msg == "update download range not satisfiable" -> "range_416"
            msg == "tunnel proxy not available" -> "tunnel_down"
            // For example, "update download HTTP 503 Service Unavailable" gives "http_503". Only
            // three characters are kept, so the token stays short.
            msg.startsWith("update download HTTP ") ->
                "http_" + msg.removePrefix("update download HTTP ").trim().take(3)
            // Classify by exception type, independent of the message text.
            error is UnknownHostException -> "dns"
            // ConnectException and NoRouteToHostException extend SocketException, so they must be
            // tested before the SocketException branch or both would come out as "socket".
            error is ConnectException -> "connect_refused"
            error is NoRouteToHostException -> "no_route"
            error is SocketTimeoutException || isKtorTimeout(error) -> "timeout"
            error is SSLException -> "tls"
            error is EOFException -> "eof"
            error is ProtocolException -> "protocol"
            error is SocketException -> "socket"
            error is FileNotFoundException -> "file"
            // Only IOExceptions not matched above reach this branch. The IOException subclasses
            // tested earlier must stay above it.
            error is IOException -> {
                // Prefer a more specific token from the cause, if it has one.
                val cause = error.cause
                if (cause != null) {
                    val c = of(cause)
                    // "other" and "io" say no more than this exception's own type does, so they
                    // are ignored and "io" is returned.
                    if (c != "other" && c != "io") return c
                }
                "io"
            }
            error is IllegalStateException -> "state"
            error is SecurityException -> "security"
            else -> error.cause?.let(::of) ?: "other"
        }
    }

    private fun isKtorTimeout(error: Throwable): Boolean =
        error is HttpRequestTimeoutException ||
            error is ConnectTimeoutException ||
            error is SocketTimeoutException
}
