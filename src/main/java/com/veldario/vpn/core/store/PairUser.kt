package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Профиль сопряжённого юзера (только отображаемое имя). Всё optional.
 */
@Serializable
data class PairUser(
    @SerialName("display_name") val displayName: String? = null,
) {
    /**
     * Prints displayName as is, in the same format as the generated toString.
     */
    override fun toString(): String = "PairUser(displayName=$displayName)"
}
