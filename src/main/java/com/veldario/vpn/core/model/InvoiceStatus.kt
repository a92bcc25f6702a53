/*
 * Lists four invoice states, each serialized under a lowercase name, such as "paid" for Paid.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InvoiceStatus {
    @SerialName("pending") Pending,
    @SerialName("paid") Paid,
    @SerialName("expired") Expired,
    @SerialName("cancelled") Cancelled
}
