package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.store.StorePlan
import com.veldario.vpn.ui.copy.Copy

/**
 * The purchase bar: the selected plan, whether it is enabled, and the summary and total
 * derived from that plan.
 */
@Immutable
data class StoreBar(
    val plan: StorePlan?,
    val enabled: Boolean,
) {
    /**
     * Getters, so summary and total are re-derived from plan on every read and are null without
     * one.
     */
    val summary: Copy?
        get() = plan?.let { planSummary(it) }

    val total: Long?
        get() = plan?.price
}
