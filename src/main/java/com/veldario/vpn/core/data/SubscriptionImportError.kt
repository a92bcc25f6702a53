package com.veldario.vpn.core.data

/** True for the reasons worth retrying: an unreachable panel or a network timeout. */
fun SubscriptionImportErrorReason.isRetryable(): Boolean =
    this == SubscriptionImportErrorReason.PanelUnreachable ||
        this == SubscriptionImportErrorReason.NetworkTimeout

/** The failure for a fetched body without any supported config: empty, or holding none. */
internal fun subscriptionImportBodyError(body: String): SubscriptionImportException =
    SubscriptionImportException(
        if (body.isBlank()) SubscriptionImportErrorReason.EmptyResponse else SubscriptionImportErrorReason.NoConfigs,
    )
