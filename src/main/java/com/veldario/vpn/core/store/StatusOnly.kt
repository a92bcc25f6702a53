/*
 * Decodes a status response; an absent status becomes an empty string and an absent order_id
 * becomes null.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusOnly(val status: String = "", @SerialName("order_id") val orderId: String? = null)
