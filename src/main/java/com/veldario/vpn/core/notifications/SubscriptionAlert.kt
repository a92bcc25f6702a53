package com.veldario.vpn.core.notifications

/**
 * One planned subscription alert.
 */
data class SubscriptionAlert(
    val id: String,
    val subscriptionId: String,
    val title: String,
    val body: String,
    val triggerAtMillis: Long,
    val kind: SubscriptionAlertKind,
    /**
     * Older ids that refer to the same alert.
     */
    val legacyIds: Set<String> = emptySet(),
)
