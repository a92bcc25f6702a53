package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A store catalog category together with its plans.
 */
@Serializable
data class StoreCategory(
    val slug: String = "",
    @SerialName("title_fa") val titleFa: String = "",
    @SerialName("title_en") val titleEn: String = "",
    val plans: List<StorePlan> = emptyList(),
)
