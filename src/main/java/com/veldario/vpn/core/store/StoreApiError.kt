/*
 * Decodes an error body whose three fields are all optional and default to null when their key is
 * absent.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreApiError(val error: String? = null, @SerialName("message_fa") val messageFa: String? = null, @SerialName("message_en") val messageEn: String? = null)
