package com.veldario.vpn.core.notifications

/**
 * Discriminator for the kind of subscription alert.
 */
enum class SubscriptionAlertKind {
    /**
     * Adding new kinds at the end keeps existing ordinals unchanged.
     */
    ExpiresInThreeDays,
    ExpiresTomorrow,
    Expired,
    TrafficEightyPercent,
    TrafficExhausted,
}
