/*
 * The states a payment can be in; each is read and written by the lowercase name on its constant.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentStatus {
    @SerialName("pending") Pending,
    @SerialName("review") Review,
    @SerialName("approved") Approved,
    @SerialName("rejected") Rejected,
}
