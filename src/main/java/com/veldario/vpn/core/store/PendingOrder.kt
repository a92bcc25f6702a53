package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An order attempt that can be reused for the same plan, method and renewal within [REUSE_MS]. */
@Serializable
data class PendingOrder(
    val key: String,
    @SerialName("plan_id") val planId: String,
    val method: String,
    @SerialName("renew_ref") val renewRef: String? = null,
    @SerialName("created_ms") val createdAtMillis: Long,
) {
    /**
     * All three fields must match exactly, so a null renewRef matches only null. Age must fall in
     * [0, REUSE_MS), so a clock set back never reuses.
     */
    fun sameAttempt(planId: String, method: String, renewRef: String?, now: Long): Boolean =
        this.planId == planId && this.method == method && this.renewRef == renewRef &&
            now - createdAtMillis in 0 until REUSE_MS

    override fun toString(): String = "PendingOrder(plan=$planId, method=$method)"

    companion object {
        /**
         * 9 × 60 × 1,000 = 540,000 ms.
         */
        const val REUSE_MS = 9 * 60 * 1_000L
    }
}
