package com.veldario.vpn.core.store

/**
 * Order status string values (e.g. "awaiting_payment", "review", "delivered",
 * "rejected", ...), kept as plain string constants.
 */
object StoreOrderStatus {
    /**
     * Only this and REVIEW are non-final. isFinal matches exact strings, so unknown or differently
     * cased values are also non-final.
     */
    const val AWAITING_PAYMENT = "awaiting_payment"
    const val REVIEW = "review"
    const val DELIVERED = "delivered"
    const val REJECTED = "rejected"
    const val EXPIRED = "expired"
    const val CANCELLED = "cancelled"

    /** True for any terminal (no further change expected) status, good or bad. */
    fun isFinal(status: String): Boolean =
        status in setOf(DELIVERED, REJECTED, EXPIRED, CANCELLED)
}
