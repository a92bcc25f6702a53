package com.veldario.vpn.ui.account

import androidx.compose.runtime.Stable

/** Invite actions with no-op defaults. */
@Stable
public class InviteActions(
    public val onBack: () -> Unit = {},
    public val onCopy: () -> Unit = {},
    public val onShare: () -> Unit = {},
    public val onSignIn: () -> Unit = {},
)
