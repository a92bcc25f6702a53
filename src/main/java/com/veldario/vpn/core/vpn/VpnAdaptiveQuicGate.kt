package com.veldario.vpn.core.vpn

/** Policy for the in-session adaptive QUIC recovery sequence. */
object VpnAdaptiveQuicGate {
    fun decide(
        featureEnabled: Boolean,
        quicMode: String,
        throttleConfirmed: Boolean,
        blockedThisSession: Boolean,
        blockAttempts: Int,
        maxBlockAttempts: Int,
        msSinceLastSwitch: Long,
        minSwitchIntervalMs: Long,
    ): AdaptiveQuicAction {
        // Nothing happens without a confirmed throttle, even when the feature is off.
        if (!throttleConfirmed) return AdaptiveQuicAction.NONE
        // With the feature off, it always fails over, skipping the switch-interval wait.
        if (!featureEnabled) return AdaptiveQuicAction.ESCALATE_FAILOVER
        // Too soon after the last switch, it waits instead of escalating.
        if (msSinceLastSwitch < minSwitchIntervalMs) return AdaptiveQuicAction.NONE
        // QUIC is blocked only in AUTO mode, once per session, and while attempts remain.
        val canBlockQuic = quicMode.trim().equals("AUTO", ignoreCase = true) &&
            !blockedThisSession && blockAttempts < maxBlockAttempts
        return if (canBlockQuic) AdaptiveQuicAction.BLOCK_QUIC_REGEN
        else AdaptiveQuicAction.ESCALATE_FAILOVER
    }
}
