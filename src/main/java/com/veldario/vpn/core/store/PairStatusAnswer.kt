/*
 * Serializable status reply; when the JSON lacks the "status" key, decoding falls back to
 * "pending".
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairStatusAnswer(
    @SerialName("status") val status: String = "pending",
)
