package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Immutable

/** A detected renewal: which subscription, and how much it was extended by (either amount may be null). */
@Immutable
data class RenewalResult(
    val subscriptionId: String,
    val addedDays: Long?,
    val addedDataBytes: Long?,
)
