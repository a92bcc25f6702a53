/*
 * Models a JSON inbox reply in which every field is optional: absent values decode as null, and an
 * absent thread list decodes as empty.
 */
package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class InboxResponse(
    @SerialName("ok") val ok: Boolean? = null,
    @SerialName("poll_after_s") val pollAfterS: Long? = null,
    @SerialName("threads") val threads: List<WireThread> = emptyList(),
    @SerialName("error") val error: String? = null,
    @SerialName("retry_after_s") val retryAfterS: Long? = null,
)
