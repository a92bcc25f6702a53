package com.veldario.vpn.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A past release entry (snake_case on the wire).
 *
 * Only `versionName` and `versionCode` are required; the publish date and the
 * notes are optional and default to null / empty.
 */
@Serializable
data class MissedRelease(
    @SerialName("version_name") val versionName: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("notes_fa") val notesFa: String = "",
    @SerialName("notes_en") val notesEn: String = "",
)
