package com.veldario.vpn.ui.renew

/**
 * Where the user is in the "I'm paying for my subscription" journey.
 */
enum class RenewalStage {
    Idle,

    Away,

    Checking,

    NotYet,

    Watching,

    Renewed,
}
