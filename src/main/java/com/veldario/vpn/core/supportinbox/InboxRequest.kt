package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Support inbox request: the install id and its threads.
 */
@Serializable
internal data class InboxRequest(
    @SerialName("install_id") val installId: String,
    @SerialName("threads") val threads: List<InboxRequestThread>,
)
