package com.veldario.vpn.core.store

import kotlinx.serialization.Serializable

/** List of store orders. */
@Serializable
data class StoreOrderList(
    val orders: List<StoreOrder> = emptyList(),
)
