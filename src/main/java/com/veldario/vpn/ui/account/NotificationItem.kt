package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.design.HxTone

/**
 * Every field is a read-only val. Compose may skip redrawing an item whose values are unchanged,
 * so update items with copy().
 */
@Immutable
data class NotificationItem(
    val id: String,
    val title: String,
    val detail: String,
    val meta: String,
    val read: Boolean,
    val ctaLabel: String? = null,
    val ctaUrl: String? = null,
    val kind: NotificationKind = NotificationKind.General,
    val tone: HxTone = HxTone.Idle,
    /** Subscription id this notice relates to; null for no-subscription notices. */
    val subscriptionId: String? = null,
    /** True when this notice's subscription needs renewal. */
    val subscriptionNeedsRenewal: Boolean = false,
    val time: String? = null,
)
