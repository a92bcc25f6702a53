package com.veldario.vpn.core.data

/** True for the reasons worth retrying: an unreachable panel or a network timeout. */
fun SubscriptionImportErrorReason.isRetryable(): Boolean =
    this == SubscriptionImportErrorReason.PanelUnreachable ||
        this == SubscriptionImportErrorReason.NetworkTimeout
