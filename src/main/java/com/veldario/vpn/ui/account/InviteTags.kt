/*
 * Collects the string tags that tests use to find parts of the Invite screen.
 */
package com.veldario.vpn.ui.account

/** Stable test tags for the Invite screen. */
public object InviteTags {
    /**
     * Keep each value distinct, so that a lookup by tag matches only one node.
     */
    public const val Hero: String = "invite_hero"
    public const val Link: String = "invite_link"
    public const val Copy: String = "invite_copy"
    public const val Share: String = "invite_share"
    public const val Successful: String = "invite_successful"
    public const val Rewards: String = "invite_rewards"
    public const val SignIn: String = "invite_sign_in"
}
