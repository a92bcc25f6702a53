/*
 * Describes the user record of the v0 API as decoded with kotlinx.serialization, and gives it a
 * toString meant for logging. Decoding maps the snake_case JSON keys onto the properties. The
 * custom toString replaces the data class default, so emails, links and the referral code appear
 * only as the result of isPresent.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only telegramId, status, balance and the three is flags lack defaults, so decoding fails if any
 * of them is missing. Every other key may be absent or null and then stays null. Pairs such as
 * successfulReferrals and successfulReferralCount, or pendingReferralRewards and pendingRewards,
 * are decoded separately and never reconciled here.
 */
@Serializable
data class ApiV0User(
    @SerialName("telegram_id") val telegramId: Long,
    val username: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("linked_email") val linkedEmail: String? = null,
    val email: String? = null,
    val status: String,
    val balance: Long,
    @SerialName("discount_percent") val discountPercent: Int? = null,
    @SerialName("referral_commission_percent") val referralCommissionPercent: Int? = null,
    @SerialName("custom_referral_commission_percent") val customReferralCommissionPercent: Int? = null,
    @SerialName("terms_accepted") val termsAccepted: Boolean? = null,
    @SerialName("test_account_count") val testAccountCount: Int? = null,
    @SerialName("test_account_limit") val testAccountLimit: Int? = null,
    @SerialName("referral_parent_id") val referralParentId: Long? = null,
    @SerialName("referral_invite_link") val referralInviteLink: String? = null,
    @SerialName("invite_link") val inviteLink: String? = null,
    @SerialName("successful_referrals") val successfulReferrals: Int? = null,
    @SerialName("successful_referral_count") val successfulReferralCount: Int? = null,
    @SerialName("pending_referral_rewards") val pendingReferralRewards: Long? = null,
    @SerialName("pending_rewards") val pendingRewards: Long? = null,
    @SerialName("custom_referral_code") val customReferralCode: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean,
    @SerialName("is_owner") val isOwner: Boolean,
    @SerialName("is_reseller") val isReseller: Boolean,
) {
    // Overrides the generated data class toString, which would print every value verbatim.
    // Username, firstName and status go through safeDebug. The email, link and referral code
    // fields are reported only through isPresent, under a name ending in Present. Numbers and
    // booleans print directly, so a missing optional shows as null.
    override fun toString(): String {
        return "ApiV0User(" +
            "telegramId=$telegramId, " +
            "username=${safeDebug(username)}, " +
            "firstName=${safeDebug(firstName)}, " +
            "linkedEmailPresent=${isPresent(linkedEmail)}, " +
            "emailPresent=${isPresent(email)}, " +
            "status=${safeDebug(status)}, " +
            "balance=$balance, " +
            "discountPercent=$discountPercent, " +
            "referralCommissionPercent=$referralCommissionPercent, " +
            "customReferralCommissionPercent=$customReferralCommissionPercent, " +
            "termsAccepted=$termsAccepted, " +
            "testAccountCount=$testAccountCount, " +
            "testAccountLimit=$testAccountLimit, " +
            "referralParentId=$referralParentId, " +
            "referralInviteLinkPresent=${isPresent(referralInviteLink)}, " +
            "inviteLinkPresent=${isPresent(inviteLink)}, " +
            "successfulReferrals=$successfulReferrals, " +
            "successfulReferralCount=$successfulReferralCount, " +
            "pendingReferralRewards=$pendingReferralRewards, " +
            "pendingRewards=$pendingRewards, " +
            "customReferralCodePresent=${isPresent(customReferralCode)}, " +
            "isAdmin=$isAdmin, " +
            "isOwner=$isOwner, " +
            "isReseller=$isReseller)"
    }
}
