/*
 * Holds the shop configuration decoded with kotlinx.serialization, where every field has a default
 * so a missing key still decodes; plan lookups flatten all categories' plans in order.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Shop configuration. */
@Serializable
data class StoreCatalog(
    @SerialName("enabled") val enabled: Boolean = false,
    @SerialName("currency") val currency: String = "IRT",
    // null when the field is absent.
    @SerialName("wallet_balance") val walletBalance: Long? = null,
    @SerialName("categories") val categories: List<StoreCategory> = emptyList(),
    @SerialName("methods") val methods: List<StoreMethod> = emptyList(),
) {
    /** Lowest positive plan price in the shop. */
    val cheapestPrice: Long?
        get() = categories
            .flatMap { it.plans }
            .map { it.price }
            .filter { it > 0 }
            .minOrNull()

    /**
     * Returns the first matching plan across categories in list order, so a duplicate id in a
     * later category is never returned; null when none match.
     */
    fun plan(id: String): StorePlan? =
        categories.flatMap { it.plans }.find { it.id == id }

    /**
     * False whenever methods is empty.
     */
    fun offers(method: String): Boolean = methods.any { it.id == method }
}
