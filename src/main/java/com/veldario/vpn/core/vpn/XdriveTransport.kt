package com.veldario.vpn.core.vpn

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Helpers for the XDRIVE transport: recognises it from either the
 * `transport` string or raw JSON carrying `"network": "xdrive"`, and
 * validates its settings.
 */
object XdriveTransport {
    const val NETWORK = "xdrive"
    const val METHOD_LABEL = "\uD83D\uDCC1 XDRIVE"

    /** Minimum probe timeout for an XDRIVE transport. */
    const val PROBE_TIMEOUT_MS = 20_000L

    /** Whether [transport] names XDRIVE, ignoring case and surrounding whitespace. */
    fun isXdrive(transport: String?): Boolean = transport?.trim()?.lowercase() == NETWORK

    /**
     * Matches only a lowercase "xdrive" value anywhere in the text, without parsing the JSON,
     * unlike the case-insensitive isXdrive.
     */
    private val xdriveNetworkRegex = Regex("\"network\"\\s*:\\s*\"$NETWORK\"")

    fun isXdriveConfig(configJson: String?): Boolean =
        configJson != null && xdriveNetworkRegex.containsMatchIn(configJson)

    /** The single probe-timeout rule: a caller-configured timeout can only be
     * raised, never shortened, for an xdrive arm. */
    fun probeTimeoutMs(transport: String?, baseMs: Long): Long =
        if (isXdrive(transport)) maxOf(baseMs, PROBE_TIMEOUT_MS) else baseMs

    /** Default mux concurrency. A malformed value fails instead of falling
     * back to the default. */
    const val DEFAULT_MUX_CONCURRENCY = 8
    private const val MAX_MUX_CONCURRENCY = 128

    fun muxConcurrency(value: String?): Int {
        val raw = value?.trim().orEmpty()
        // Null or blank gives 8. Values like "0", "129" or "abc" throw IllegalArgumentException.
        if (raw.isEmpty()) return DEFAULT_MUX_CONCURRENCY
        val concurrency = raw.toIntOrNull()
        require(concurrency != null && concurrency in 1..MAX_MUX_CONCURRENCY) {
            "XDRIVE config has a malformed mux value"
        }
        return concurrency
    }

    private val ALLOWED_SERVICES = setOf("google-drive")

    /**
     * Decodes the base64url `xd` payload into a JSON object and rejects
     * services outside [ALLOWED_SERVICES] and malformed secrets. The decoded
     * object is returned whole.
     */
    fun decodeSettings(value: String?): JsonObject {
        val raw = value?.trim().orEmpty()
        require(raw.isNotEmpty()) { "XDRIVE config is missing its xd settings" }
        // Standard base64 is mapped to the URL-safe alphabet and padding is dropped, so both
        // padded and unpadded forms decode.
        val normalized = raw.replace('+', '-').replace('/', '_').trimEnd('=')
        val bytes = try {
            Base64.getUrlDecoder().decode(normalized)
        } catch (e: IllegalArgumentException) {
            null
        }
        // Payloads that decode to zero bytes are rejected as malformed.
        require(bytes != null && bytes.isNotEmpty()) { "XDRIVE config has malformed xd settings" }
        val settings = try {
            // JSON that is not an object also throws here and is reported with the same message.
            Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("XDRIVE config has malformed xd settings")
        }
        // A service that is not a JSON string becomes null and fails the check below.
        val service = (settings["service"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.contentOrNull
        require(service in ALLOWED_SERVICES) {
            "XDRIVE config names an unsupported drive service"
        }
        // Missing secrets are accepted. When present, they must be an array of strings, and an
        // empty array passes.
        settings["secrets"]?.let { secrets ->
            require(
                secrets is JsonArray &&
                    secrets.all { it is JsonPrimitive && it.isString }
            ) { "XDRIVE config has malformed secrets" }
        }
        return settings
    }

    /**
     * Variant tag: "xd-" followed by the first four bytes of the SHA-256 of
     * the trimmed xd value, as hex.
     */
    fun variantOf(xd: String?): String {
        val bytes = (xd?.trim().orEmpty()).toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Four digest bytes give eight hex characters. Null and blank input share one tag.
        return "xd-" + digest.take(4).joinToString("") { "%02x".format(it) }
    }
}
