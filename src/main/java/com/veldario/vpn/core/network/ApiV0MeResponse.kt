/*
 * Models a serializable response with the API version and a user; neither key has a default, so
 * both are needed when decoding.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0MeResponse(
  @SerialName("api_version") val apiVersion: String,
  val user: ApiV0User
) {
  /**
   * Only apiVersion passes through safeDebug; user prints using its own toString.
   */
  override fun toString(): String =
    "ApiV0MeResponse(" +
      "apiVersion=${safeDebug(apiVersion)}, " +
      "user=$user" +
    ")"

  companion object
}
