package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable

/**
 * Render state of the site-rules screen: the edit [draft] plus the tunnel
 * signals that decide how the editor is shown.
 */
@Immutable
data class SiteRulesUiState(
    val draft: SiteRulesDraft,
    /** True while the tunnel is connected. */
    val connected: Boolean = false,
    /** True when the feature has been turned off remotely. */
    val remotelyOff: Boolean = false,
)
