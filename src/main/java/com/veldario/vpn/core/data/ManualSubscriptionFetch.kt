package com.veldario.vpn.core.data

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
)
