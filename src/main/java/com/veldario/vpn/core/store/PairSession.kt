/*
 * Pairing session decoded from JSON; the token is required, and expiry and user default to null
 * when absent.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairSession(
    @SerialName("token")
    val token: String,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("user")
    val user: PairUser? = null,
) {
    /**
     * Hides the token value and reports only whether it is non-empty.
     */
    override fun toString(): String = "PairSession(tokenPresent=${token.isNotEmpty()})"
}
