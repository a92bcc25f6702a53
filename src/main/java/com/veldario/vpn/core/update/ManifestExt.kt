/*
 * Update-manifest extension settings read with kotlinx.serialization; each field has a default, so
 * JSON that omits a key still decodes.
 */
package com.veldario.vpn.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to camelCase properties through SerialName; history defaults to an
 * empty list.
 */
@Serializable
data class ManifestExt(
    val v: Int = 0,
    @SerialName("force_threshold") val forceThreshold: Int = 5,
    @SerialName("force_skip_allowed") val forceSkipAllowed: Boolean = true,
    @SerialName("force_skip_days") val forceSkipDays: Int = 7,
    val history: List<MissedRelease> = emptyList(),
)
