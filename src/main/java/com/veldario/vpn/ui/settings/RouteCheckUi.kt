package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/**
 * Marked immutable so Compose can skip readers when an equal state arrives; every case must keep
 * read-only fields.
 */
@Immutable
sealed interface RouteCheckUi {
    data object Idle : RouteCheckUi
    data object Running : RouteCheckUi

    /**
     * The fix fields default to null, so a plain verdict needs only message and tone.
     */
    data class Result(
        val message: Copy,
        val tone: HxTone,
        /** The subscription offered as a fix, or null when there is none. */
        val fixSubscriptionId: String? = null,
        val fixName: Copy? = null,
        val technicalName: String? = null,
    ) : RouteCheckUi

    /** Tunnel blocked — the check can't judge. */
    data object Blocked : RouteCheckUi

    /** No source to check — nothing configured. */
    data object NoService : RouteCheckUi
}
