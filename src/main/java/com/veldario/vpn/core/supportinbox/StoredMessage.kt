package com.veldario.vpn.core.supportinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One stored thread message. The [atMillis] (wire key `at`) and [via] fields are optional and
 * default to `null` when absent. [fromSupport] tells the two authors apart without a second field.
 */
@Serializable
data class StoredMessage(
    @SerialName("id") val id: String,
    @SerialName("from") val from: String,
    @SerialName("text") val text: String,
    @SerialName("at") val atMillis: Long? = null,
    @SerialName("via") val via: String? = null,
) {
    /**
     * True only for the exact value FROM_SUPPORT; FROM_ME and any other or unknown author string
     * count as not from support.
     */
    val fromSupport: Boolean get() = from == FROM_SUPPORT

    companion object {
        const val FROM_ME = "me"
        const val FROM_SUPPORT = "support"
    }
}
