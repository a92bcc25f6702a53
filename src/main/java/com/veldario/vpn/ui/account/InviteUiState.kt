/*
 * Invite screen state whose defaults mean no link, no invites, no rewards and signed out.
 */
package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable

/** Invite screen state. */
@Immutable
public data class InviteUiState(
    val link: String? = null,
    val successfulInvites: Int = 0,
    val pendingRewards: String = "",
    val signedIn: Boolean = false,
) {
    /**
     * Shows only whether a link exists, never the link text.
     */
    override fun toString(): String = "InviteUiState(" +
        "linkPresent=${link != null}, successfulInvites=$successfulInvites)"
}
