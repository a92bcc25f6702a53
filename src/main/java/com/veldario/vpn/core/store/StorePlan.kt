package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A purchasable plan from the store catalog.
 */
@Serializable
data class StorePlan(
    @Serializable(with = FlexibleIdSerializer::class)
    @SerialName("id") val id: String,
    @SerialName("title_fa") val titleFa: String = "",
    @SerialName("title_en") val titleEn: String = "",
    /** Plan length in days. */
    @SerialName("days") val days: Int? = null,
    /** Data allowance in GB. */
    @SerialName("data_gb") val dataGb: Double? = null,
    @SerialName("price") val price: Long = 0,
    /** Pre-discount price, if any. */
    @SerialName("original_price") val originalPrice: Long? = null,
    /** Optional Persian badge text. */
    @SerialName("badge_fa") val badgeFa: String? = null,
)
