/*
 * Holds the latest-release record decoded by kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package com.veldario.vpn.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing keys still decodes: available and mandatory
 * become false, both codes 0, mirrors empty, and the rest null.
 */
@Serializable
data class AppLatestVersion(
    val available: Boolean = false,
    @SerialName("version_name") val versionName: String? = null,
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("apk_url") val apkUrl: String? = null,
    val changelog: String? = null,
    @SerialName("min_supported_code") val minSupportedCode: Int = 0,
    val mandatory: Boolean = false,
    @SerialName("apk_sha256") val apkSha256: String? = null,
    @SerialName("apk_size") val apkSize: Long? = null,
    val signature: String? = null,
    val ext: String? = null,
    @SerialName("ext_signature") val extSignature: String? = null,
    val mirrors: List<String> = emptyList(),
)
