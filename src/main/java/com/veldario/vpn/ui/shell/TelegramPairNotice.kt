package com.veldario.vpn.ui.shell

/** Failure classes of the Telegram pairing flow. */
enum class TelegramPairNotice { RateLimited, Network, Failed }
