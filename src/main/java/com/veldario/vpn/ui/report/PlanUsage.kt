package com.veldario.vpn.ui.report

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.notifications.SubscriptionAlertPlanner
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The plan's traffic used against its limit and the time left, built from a
 * [Subscription]. `limitBytes` is `null` when the plan has no data limit.
 */
@Immutable
data class PlanUsage(
    val usedBytes: Long,
    val limitBytes: Long?,
    /** Label for the time left. */
    val timeLeft: Copy,
    val endsAtMillis: Long?,
    val expired: Boolean,
    val outOfData: Boolean,
    val expiringSoon: Boolean,
) {
    /**
     * Null on an unlimited plan; clamped at zero once usage passes the limit, so 12 GB used of a
     * 10 GB limit leaves 0, not -2 GB.
     */
    val leftBytes: Long?
        get() = limitBytes?.let { (it - usedBytes).coerceAtLeast(0) }

    /** How much of the ceiling is spent, `null` on an unlimited plan. */
    val usedFraction: Float?
        get() = limitBytes?.let { (usedBytes.toDouble() / it).toFloat().coerceIn(0f, 1f) }

    /** How a screen voices this plan — alarm only when something has run out. */
    val tone: HxTone
        get() =
            when {
                // Checked first, so an expired or drained plan reads as Alert even when
                // expiringSoon is also set.
                expired || outOfData -> HxTone.Alert
                expiringSoon -> HxTone.Caution
                else -> HxTone.Verified
            }

    companion object {
        fun from(
            subscription: Subscription,
            nowMillis: Long = System.currentTimeMillis(),
        ): PlanUsage {
            val summary = ServiceSummary.from(subscription, nowMillis)
            // An end date only when the plan has days left or has already expired.
            val endsAt =
                if (summary.daysLeft != null || summary.expired) {
                    SubscriptionAlertPlanner.expiryMillis(subscription.expiresAt)
                } else {
                    null
                }
            // Negative usage is clamped to zero; otherwise -5 bytes used of a 10-byte limit would
            // report 15 bytes left.
            return PlanUsage(
                usedBytes = subscription.trafficUsedBytes.coerceAtLeast(0),
                limitBytes = summary.dataLimitBytes,
                timeLeft = summary.timeLabel,
                endsAtMillis = endsAt,
                expired = summary.expired,
                outOfData = summary.outOfData,
                expiringSoon = summary.expiringSoon,
            )
        }
    }
}
