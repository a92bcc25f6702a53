/*
 * Gift-claim request body serialized under the backend JSON keys given by SerialName; platform
 * defaults to windows and model to null, so callers must supply installId, deviceHash and
 * versionCode.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса gift-claim. field names — контракт backend (install_id, device_hash, platform, model,
 * version_code). */
@Serializable
data class GiftClaimBody(
    @SerialName("install_id") val installId: String,
    @SerialName("device_hash") val deviceHash: String?,
    @SerialName("platform") val platform: String = "windows",
    @SerialName("model") val model: String? = null,
    @SerialName("version_code") val versionCode: Int,
) {
    /**
     * Prints every field, including installId and deviceHash, whereas GiftClaimAnswer prints only
     * whether its URL is present.
     */
    override fun toString(): String =
        "GiftClaimBody(installId=$installId, deviceHash=$deviceHash, platform=$platform, model=$model, versionCode=$versionCode)"
}
