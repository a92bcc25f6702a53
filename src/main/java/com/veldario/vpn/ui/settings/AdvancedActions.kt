package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Stable
import com.veldario.vpn.core.model.FinalMaskMode

/**
 * Every action the Advanced sheet can trigger, kept in one stable holder. Groups at a glance:
 *  - FINALMASK: enable, mode, unsafe-TLS.
 *  - ABOUT YOUR SUBSCRIPTION: open the report, route-check, use the faster route, copy the bundle.
 *  - The quiet [onBack].
 * Every action defaults to a no-op.
 */
@Stable
class AdvancedActions(
    val onBack: () -> Unit = {},
    val onQuicMode: (String) -> Unit = {},
    val onFeedMux: (Boolean) -> Unit = {},
    val onFinalMaskEnabled: (Boolean) -> Unit = {},
    val onFinalMaskMode: (FinalMaskMode) -> Unit = {},
    val onFinalMaskUnsafeTls: (Boolean) -> Unit = {},
    /** Open the report flow. */
    val onOpenReport: () -> Unit = {},
    /** Start a route check. */
    val onRouteCheck: () -> Unit = {},
    /** Switch to the route suggested by the route check. */
    val onUseFasterRoute: (String) -> Unit = {},
    /** Copy the diagnostics bundle. */
    val onCopyBundle: () -> Unit = {},
)
