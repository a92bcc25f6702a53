/*
 * Serializable JSON body holding one required pair identifier, written under the key "pair_id".
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairStatusBody(
    @SerialName("pair_id") val pairId: String,
)
