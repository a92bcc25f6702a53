package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server answer to a [ReplyRequest]. Every field is optional and defaults to
 * null when absent.
 */
@Serializable
data class ReplyResponse(
    @SerialName("ok") val ok: Boolean? = null,
    @SerialName("message") val message: WireMessage? = null,
    @SerialName("error") val error: String? = null,
    @SerialName("retry_after_s") val retryAfterS: Long? = null,
)
