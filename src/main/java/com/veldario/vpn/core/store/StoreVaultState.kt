package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сохраняемое состояние магазина: токен покупателя, пара, подарок и список заказов.
 */
@Serializable
data class StoreVaultState(
    @SerialName("token") val token: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("pair") val pair: StoredPair? = null,
    @SerialName("gift_pending_url") val giftPendingUrl: String? = null,
    @SerialName("gift_ref") val giftRef: String? = null,
    @SerialName("gift_card_closed") val giftCardClosed: Boolean = false,
    // Свои заказы, от новых к старым и не больше [MAX_ORDERS].
    @SerialName("orders") val orders: List<StoredOrder> = emptyList(),
    @SerialName("store_live") val storeLive: Boolean = false,
    @SerialName("cheapest") val cheapestPrice: Long? = null,
    @SerialName("pending_order") val pendingOrder: PendingOrder? = null,
    @SerialName("gift_claim_pending") val giftClaimPending: Boolean = false,
) {
    // Сами значения токена и ссылки не выводятся, только признак их наличия.
    override fun toString(): String =
        "StoreVaultState(token=" + (token != null) + ", pair=" + (pair != null) + ", giftPending=" +
            (giftPendingUrl != null) + ", orders=" + orders.size + ")"

    fun withOrder(order: StoredOrder): StoreVaultState {
        // Новый заказ ставится первым, прежняя запись того же заказа убирается.
        val rest = orders.filterNot { it.orderId == order.orderId || order.matches(it.orderId) }
        // After the new order is placed first, the list is cut to the newest MAX_ORDERS: with 12
        // stored and a new one added, the oldest is dropped.
        return copy(orders = (listOf(order) + rest).take(MAX_ORDERS))
    }

    /**
     * The list runs newest first, so the newest matching entry is returned.
     */
    fun storedOf(id: String): StoredOrder? =
        orders.firstOrNull { it.matches(id) }

    /**
     * Незавершённые заказы, а также доставленные, но ещё не импортированные.
     */
    val openOrders: List<StoredOrder>
        get() = orders.filter {
            // Kept while not final; a final order stays listed only if it was delivered and not
            // yet imported, so import clears it.
            !(StoreOrderStatus.isFinal(it.status) && (it.status != "delivered" || it.imported))
        }

    companion object {
        const val MAX_ORDERS = 12
    }
}
