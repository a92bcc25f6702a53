package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Immutable

/**
 * Snapshot of the renewal-relevant service fields captured at handoff time.
 *
 * @param expiryMillis null = expiry unknown.
 * @param dataLeftBytes null = remaining data unknown.
 */
@Immutable
data class RenewalBaseline(
    val expiryMillis: Long?,
    val dataLeftBytes: Long?,
    val dataLimitBytes: Long?,
    val expired: Boolean,
    val outOfData: Boolean
)
