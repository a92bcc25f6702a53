package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A stored order. [matches] decides whether a requested order id refers to this order.
 *
 * [orderId] is the canonical key. [aka] lists any other identifier the same order has
 * answered to. It defaults to an empty list when absent from the encoded data.
 */
@Serializable
data class StoredOrder(
    @SerialName("order_id") val orderId: String,
    val status: String,
    val title: String = "",
    @SerialName("url") val subscriptionUrl: String? = null,
    val imported: Boolean = false,
    val aka: List<String> = emptyList(),
) {
    /** Whether [id] refers to this order — either the canonical [orderId] or a recorded [aka] alias. */
    fun matches(id: String): Boolean = orderId == id || id in aka
}
