package com.veldario.vpn.ui.renew

/** Where the "Already renewed" handoff stands. */
enum class HandoffPhase {
    /** Idle; nothing in flight. */
    Ready,

    /** A check is in flight. */
    Checking,

    /** The renewal was confirmed. */
    Renewed,

    /** The check finished without seeing the renewal. */
    NotYet,
}
