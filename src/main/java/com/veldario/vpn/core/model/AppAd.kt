/*
 * Serializable data record with two ids, a title, body text, and optional image and action fields.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.Serializable

/**
 * Optional fields that are missing from input decode as null, and a missing placement decodes as
 * home_banner.
 */
@Serializable
data class AppAd(
    val id: String,
    val adId: String,
    val title: String,
    val text: String,
    val imageUrl: String? = null,
    val ctaLabel: String? = null,
    val ctaUrl: String? = null,
    val placement: String = "home_banner",
)
