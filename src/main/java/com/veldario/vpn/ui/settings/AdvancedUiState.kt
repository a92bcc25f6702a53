package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.model.FinalMaskMode

/**
 * Immutable UI facts for the Advanced settings sheet.
 *  - QUIC (Performance Mode).
 *  - Mux (Data Saver).
 *  - FinalMask: availability, enabled flag, mode and unsafe-TLS flag.
 */
@Immutable
data class AdvancedUiState(
    val quicMode: String,
    val feedMux: Boolean,
    /** Whether the FinalMask section is available at all. */
    val finalMaskAvailable: Boolean,
    val finalMaskEnabled: Boolean,
    val finalMaskMode: FinalMaskMode,
    val finalMaskUnsafeTls: Boolean,
    /** The route-check state; idle by default. */
    val routeCheck: RouteCheckUi = RouteCheckUi.Idle,
    /** Whether the bundle was just copied. */
    val bundleCopied: Boolean = false,
)
