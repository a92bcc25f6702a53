/*
 * Top-level JSON response pairing an API version with one profile; the profile part of toString
 * comes from the profile's own toString, which leaves out config text.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0VpnProfileResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val profile: ApiV0VpnProfile,
) {
    override fun toString(): String {
        return "ApiV0VpnProfileResponse(apiVersion=${apiVersion.safeDebug()}, profile=$profile)"
    }
}
