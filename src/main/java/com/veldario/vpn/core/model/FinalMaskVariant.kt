/*
 * Three variants, two sharing FinalMaskMode's wire names, serialized under SerialName strings.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FinalMaskVariant {
    @SerialName("control")
    Control,

    @SerialName("finalmask")
    FinalMask,

    /**
     * Its wire name is snake_case: finalmask_unsafe, not FinalMaskUnsafe.
     */
    @SerialName("finalmask_unsafe")
    FinalMaskUnsafe,
}
