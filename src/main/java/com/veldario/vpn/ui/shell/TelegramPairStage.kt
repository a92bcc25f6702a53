package com.veldario.vpn.ui.shell

/** Stages of the Telegram pairing flow. */
enum class TelegramPairStage {
    /**
     * Declaration order fixes each stage's ordinal and entries order.
     */
    Idle, Requesting, Waiting, SigningIn, Rejected, Closed, Expired, Blocked, Unavailable,
}
