/*
 * Holds one app advertisement decoded from JSON, mapping the snake_case keys onto Kotlin
 * properties.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, ad_id and title; a missing text becomes empty, missing image and
 * call-to-action fields become null, and a missing placement falls back to home_banner.
 */
@Serializable
data class ApiV0AppAdItem(
    val id: String,
    @SerialName("ad_id") val adId: String,
    val title: String,
    val text: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("cta_label") val ctaLabel: String? = null,
    @SerialName("cta_url") val ctaUrl: String? = null,
    val placement: String = "home_banner",
) {
    // Reports only presence flags and a sanitized placement instead of raw field values.
    override fun toString(): String =
        "ApiV0AppAdItem(idPresent=${isPresent(id)}, adIdPresent=${isPresent(adId)}, " +
            "titlePresent=${title.isNotBlank()}, hasImage=${!imageUrl.isNullOrBlank()}, " +
            "hasCta=${!ctaUrl.isNullOrBlank()}, placement=${safeDebug(placement)})"
}
