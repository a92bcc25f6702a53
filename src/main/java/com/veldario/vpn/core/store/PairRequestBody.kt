/*
 * JSON pairing request with snake_case keys: the caller must give an install id and a nullable
 * device hash, while platform defaults to "windows" and model to null.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairRequestBody(
    @SerialName("install_id")
    val installId: String,
    @SerialName("device_hash")
    val deviceHash: String?,
    @SerialName("platform")
    val platform: String = "windows",
    @SerialName("model")
    val model: String? = null,
)
