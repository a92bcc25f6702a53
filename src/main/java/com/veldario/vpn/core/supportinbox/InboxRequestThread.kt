package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One thread entry of an inbox request: the thread id and its matching key.
 */
@Serializable
internal data class InboxRequestThread(
    @SerialName("id") val id: String,
    @SerialName("key") val key: String,
) {
    // The key is left out so it never ends up in logs.
    override fun toString(): String = "InboxRequestThread(id=$id)"
}
