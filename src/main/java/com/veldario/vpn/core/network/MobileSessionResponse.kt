/*
 * Holds a mobile session reply decoded with kotlinx.serialization, mapping snake_case keys and
 * leaving any missing field null.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileSessionResponse(
    @SerialName("api_version") val apiVersion: String? = null,
    @SerialName("session_token") val sessionToken: String? = null,
    val token: String? = null,
) {
    /**
     * Shows apiVersion through safeDebug() and both tokens through isPresent(), never their raw
     * values.
     */
    override fun toString(): String =
        "MobileSessionResponse(apiVersion=${apiVersion.safeDebug()}, sessionTokenPresent=${sessionToken.isPresent()}, tokenPresent=${token.isPresent()})"
}
