/*
 * Three modes, each serialized under the lowercase name set by SerialName.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FinalMaskMode {
    /**
     * Decoding accepts only these three strings and throws on any other value.
     */
    @SerialName("smart")
    Smart,

    @SerialName("control")
    Control,

    @SerialName("finalmask")
    FinalMask,
}
