package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ сервера при выдаче gift-ссылки. */
@Serializable
data class GiftClaimAnswer(
    @SerialName("status") val status: String = "",
    @SerialName("subscription_url") val subscriptionUrl: String? = null,
    @SerialName("data_gb") val dataGb: Int = 10,
    @SerialName("days") val days: Int = 10,
) {
    // сам subscriptionUrl не выводим, только признак его наличия.
    override fun toString(): String = "GiftClaimAnswer(status=$status, urlPresent=${subscriptionUrl != null})"
}
