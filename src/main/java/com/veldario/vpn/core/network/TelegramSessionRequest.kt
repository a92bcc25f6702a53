/*
 * Serializes the request body with the init data under the key init_data.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelegramSessionRequest(
    @SerialName("init_data")
    val initData: String,
) {
    /**
     * The string shows only initDataPresent, never the init data itself.
     */
    override fun toString(): String = "TelegramSessionRequest(initDataPresent=${initData.isPresent()})"
}
