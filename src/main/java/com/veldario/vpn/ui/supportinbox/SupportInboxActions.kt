package com.veldario.vpn.ui.supportinbox

/** Outbound user intents — "open this conversation", "go back", "send a new report". */
class SupportInboxActions(
    val onBack: () -> Unit = {},
    val onOpen: (ticketId: String) -> Unit = {},
    val onReport: () -> Unit = {},
)
