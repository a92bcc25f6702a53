package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тикет сопряжения: код сопряжения и параметры ожидания.
 * [toString] не выводит [code], только признак его наличия.
 */
@Serializable
data class PairTicket(
    @SerialName("pair_id") val pairId: String,
    val code: String = "",
    @SerialName("bot_url") val botUrl: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("poll_after_ms") val pollAfterMs: Long? = null,
) {
    /**
     * Replaces the generated toString, so logs show only whether code is non-empty; pairId and
     * every other field are left out too.
     */
    override fun toString(): String = "PairTicket(codePresent=${code.isNotEmpty()})"
}
