package com.veldario.vpn.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's acceptance of a skippable forced update: when it was accepted, the latest version
 * code it covers, and how many versions behind the install was at that moment.
 * [UpdateLockPolicy.skipValid] judges it against the current verdict.
 */
@Serializable
data class UpdateSkip(
    @SerialName("accepted_at") val acceptedAt: Long,
    @SerialName("latest_code_at_skip") val latestCodeAtSkip: Int,
    @SerialName("versions_behind_at_skip") val versionsBehindAtSkip: Int = 0,
)
