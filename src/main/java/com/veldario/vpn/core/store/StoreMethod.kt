package com.veldario.vpn.core.store

import kotlinx.serialization.Serializable

/**
 * One payment method offered by the store. `balance` is optional
 * and null when absent.
 */
@Serializable
data class StoreMethod(
    val id: String,
    val balance: Long? = null,
)
