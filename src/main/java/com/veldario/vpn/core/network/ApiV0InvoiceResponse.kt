/*
 * Models a serializable invoice response; the JSON key api_version maps to apiVersion, and a
 * missing payment decodes as null.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0InvoiceResponse(
  @SerialName("api_version") val apiVersion: String,
  val invoice: ApiV0Invoice,
  val payment: ApiV0Payment? = null,
) {
  /**
   * Only apiVersion passes through safeDebug; invoice and payment print using their own toString.
   */
  override fun toString(): String =
    "ApiV0InvoiceResponse(" +
      "apiVersion=${safeDebug(apiVersion)}, " +
      "invoice=$invoice, " +
      "payment=$payment" +
    ")"

  companion object
}
