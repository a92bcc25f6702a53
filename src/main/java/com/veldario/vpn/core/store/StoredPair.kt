package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A stored pairing with a bot endpoint, valid until [expiresAtMillis].
 *
 * [code] and [then] are optional and default to empty.
 */
@Serializable
data class StoredPair(
    @SerialName("pair_id") val pairId: String,
    @SerialName("bot_url") val botUrl: String,
    @SerialName("code") val code: String = "",
    @SerialName("expires_at_ms") val expiresAtMillis: Long,
    @SerialName("then") val then: String = "",
)
