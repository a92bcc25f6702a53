package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Immutable

/**
 * What to watch for: the subscription's own id, the sibling ids it may reappear under, and the
 * readings taken before the renewal.
 */
@Immutable
data class RenewalTarget(
    val subscriptionId: String,
    val siblingIds: Set<String>,
    val baseline: RenewalBaseline,
)
