package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.ServiceSummary

/**
 * The owner's ledger data: cards to read, and the flags that decide which verbs they earn.
 */
@Immutable
data class SubscriptionCardUi(
    val id: String,
    val name: Copy,
    val service: ServiceSummary,
    val routeCount: Int = 1,
    val inUse: Boolean = false,
    val carriesTunnel: Boolean = false,
    val usable: Boolean = false,
    val imported: Boolean = false,
    val exportable: Boolean = false,

    /** A refresh for this row is mid-flight. */
    val refreshing: Boolean = false,

    /** Milliseconds since this entry was last brought up to date; null = never. */
    val refreshedAgoMillis: Long? = null,

    /** Renewal of this row is waiting. */
    val renewalWaiting: Boolean = false,

    /** The account label for the mark; null when no such mark applies. */
    val accountName: String? = null,
) {
    /** Removable exactly when the entry is imported. */
    val removable: Boolean get() = imported
}
