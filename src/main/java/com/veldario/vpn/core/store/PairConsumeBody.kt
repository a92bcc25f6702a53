/*
 * Serializable pair of required IDs, written under JSON keys pair_id and install_id.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairConsumeBody(
    @SerialName("pair_id") val pairId: String,
    @SerialName("install_id") val installId: String,
)
