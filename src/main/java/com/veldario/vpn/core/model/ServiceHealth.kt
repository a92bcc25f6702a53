/*
 * A three-level health state, read from JSON as healthy, degraded or needs_attention.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ServiceHealth {
    @SerialName("healthy") Healthy,
    @SerialName("degraded") Degraded,
    @SerialName("needs_attention") NeedsAttention
}
