package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's invite link and what it has earned so far. */
@Serializable
data class ReferralSummary(
    @SerialName("invite_link") val inviteLink: String,
    @SerialName("successful_referrals") val successfulReferrals: Int,
    @SerialName("pending_rewards") val pendingRewards: Long,
)
