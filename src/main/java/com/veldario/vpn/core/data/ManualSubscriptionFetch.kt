package com.veldario.vpn.core.data

import java.util.Base64

/**
 * Every field but body and usage has a default, so a plain 200 fetch can be built from just those
 * two.
 */
data class ManualSubscriptionFetch(
    val body: String,
    val usage: ManualSubscriptionUsage?,
    val announcement: ManualSubscriptionAnnouncement? = null,
    /**
     * SHA-256 of the response body, as hex.
     */
    val bodySha256Hex: String? = null,
    val status: Int = 200,
    val capturedHeaders: Map<String, String> = emptyMap(),
    val finalUrl: String = "",
    val allHopsListed: Boolean = true,
    val signed: Boolean = false,
    val appGranted: Boolean = false,
    val serverTimeSeconds: Long = 0L,
    val mirrors: List<String> = emptyList(),
) {
    /** The body's non-blank lines; a base64-encoded body is decoded first. */
    val entries: List<String>
        get() {
            val text = body.trim()
            val decoded = if (text.contains("://")) {
                text
            } else {
                runCatching { String(Base64.getMimeDecoder().decode(text), Charsets.UTF_8) }.getOrDefault(text)
            }
            return decoded.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }
}

/** Entries in first-seen order, each only once. */
internal fun dedupeManualSubscriptionEntries(entries: List<String>): List<String> =
    entries.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
