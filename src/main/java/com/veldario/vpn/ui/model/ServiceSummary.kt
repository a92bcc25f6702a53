package com.veldario.vpn.ui.model

import androidx.compose.runtime.Immutable

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.notifications.SubscriptionAlertPlanner
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.HxTone

/**
 * Lean, derived view of a [Subscription] carrying display-ready fields,
 * keyed on the subscription id.
 */
@Immutable
data class ServiceSummary(
    val subscriptionId: String,
    val name: String,
    /** Whole days until expiry (floored at 0); null when there is no expiry or it lies past the countable window. */
    val daysLeft: Long?,
    /** Whole hours left when less than a day remains; null otherwise. */
    val hoursLeft: Long?,
    /** Bytes remaining (limit − used, floored at 0); null = unlimited traffic. */
    val dataLeftBytes: Long?,
    /** Total data limit in bytes; null = unlimited traffic. */
    val dataLimitBytes: Long?,
    /** Remaining-data fraction, 1 = full, 0 = empty; null = unlimited traffic. */
    val dataFraction: Float?,
    /** Remaining-time fraction, 1 = full, 0 = expired; null = no countable expiry. */
    val timeFraction: Float?,
    val expired: Boolean,
    val outOfData: Boolean,
    /** Near expiry or nearly out of data — visibly distinct, not yet dead. */
    val expiringSoon: Boolean,
    val disabled: Boolean,
    /** The expiry could not be read; shown as unknown rather than as a day count. */
    val expiryUnknown: Boolean = false,
    /** Reserved service: the clock does not run until first connect, so its expiry is "reserved",
     *  not a countdown. Distinct from both expired and unknown. */
    val reserved: Boolean = false,
) {
    /**
     * Alert outranks Caution: an out-of-data service also counts as expiring soon (its fraction is
     * 0), so this order keeps it on Alert.
     */
    val tone: HxTone
        get() = when {
            expired || outOfData || disabled -> HxTone.Alert
            expiringSoon -> HxTone.Caution
            else -> HxTone.Verified
        }

    /** True only when this subscription warrants renewal attention. */
    val needsRenewal: Boolean
        get() = expired || outOfData || expiringSoon

    /**
     * Branch order matters: expired wins over reserved and unknown, and unknown is checked before
     * a null day count would read as unlimited.
     */
    val timeLabel: Copy
        get() = when {
            expired -> Copy("تمام شده", "Expired")
            // Reserved services do not start the clock until first connect — never show a
            // countdown or "unknown" for them.
            reserved -> Copy("شروع از اولین اتصال", "Starts at first connect")
            expiryUnknown -> Copy("نامشخص", "Unknown")
            // Null here means no expiry, or one more than UNLIMITED_DAYS away.
            daysLeft == null -> Copy("نامحدود", "Unlimited")
            // Under an hour left: show this copy instead of "0 hours".
            daysLeft == 0L && hoursLeft == 0L ->
                Copy("کمتر از یک ساعت", "Less than an hour")
            // hoursLeft is only non-null when less than a full day remains, so this branch covers
            // the last day.
            daysLeft == 0L && hoursLeft != null ->
                Copy(HxFormat.hours(hoursLeft, AppLanguage.Fa), HxFormat.hours(hoursLeft, AppLanguage.En))
            else -> Copy(HxFormat.days(daysLeft, AppLanguage.Fa), HxFormat.days(daysLeft, AppLanguage.En))
        }

    val dataLabel: Copy
        get() = when {
            dataLeftBytes == null -> Copy("نامحدود", "Unlimited")
            outOfData -> Copy("حجم تمام شده", "No data left")
            else -> Copy(
                HxFormat.dataSize(dataLeftBytes, AppLanguage.Fa),
                HxFormat.dataSize(dataLeftBytes, AppLanguage.En),
            )
        }

    companion object {
        /** If days remaining falls at or below this, flag "expiring soon". */
        const val SOON_DAYS = 3L
        /** If remaining-data fraction falls at or below this, flag "expiring soon". */
        const val SOON_DATA_FRACTION = 0.15f
        // Day counts past this (about 10 years) are not treated as a countable expiry.
        private const val UNLIMITED_DAYS = 3650L
        private const val DAY_MS = 86_400_000L
        private const val HOUR_MS = 3_600_000L
        // Nominal plan length for the time-ring fraction.
        private const val PERIOD_DAYS = 30f

        /**
         * Derive a [ServiceSummary] from a [Subscription]. [nowMillis] is
         * injectable so callers/tests can pin "now"; defaults to the clock.
         */
        fun from(subscription: Subscription, nowMillis: Long = System.currentTimeMillis()): ServiceSummary {
            // Expiry normalized to epoch millis; null when there is none.
            val expMs = SubscriptionAlertPlanner.expiryMillis(subscription.expiresAt)
            // Negative once the expiry has passed.
            val msLeft = expMs?.let { it - nowMillis }
            // Whole days left, floored at 0; null past the countable window. `expired` is derived
            // from the raw millis below, so a past expiry is still expired.
            val daysLeft = msLeft?.div(DAY_MS)?.coerceAtLeast(0L)?.takeIf { it <= UNLIMITED_DAYS }
            // Hours only matter when less than a full day remains.
            val hoursLeft = msLeft
                ?.takeIf { it in 0 until DAY_MS }
                ?.let { (it / HOUR_MS).coerceAtLeast(0L) }
            // Either the subscription status or the clock can mark it expired, so an expiry
            // already past counts even when the status has not been updated.
            val expired = subscription.status == SubscriptionStatus.Expired || (msLeft != null && msLeft <= 0L)

            // A zero or negative limit means unlimited traffic.
            val limit = subscription.trafficLimitBytes.takeIf { it > 0 }
            val dataLeft = limit?.let { (it - subscription.trafficUsedBytes).coerceAtLeast(0L) }
            // Example: a 10 GB limit with 8.5 GB used gives 0.15, which meets SOON_DATA_FRACTION.
            val dataFraction = if (limit != null && dataLeft != null) {
                (dataLeft.toDouble() / limit.toDouble()).toFloat().coerceIn(0f, 1f)
            } else null
            // True when usage reaches or exceeds the limit; never true for unlimited traffic.
            val outOfData = limit != null && (dataLeft ?: 0L) <= 0L

            // Never set once expired, so the expired and expiring-soon states do not overlap.
            val expiringSoon = !expired && (
                (daysLeft != null && daysLeft <= SOON_DAYS) ||
                    (dataFraction != null && dataFraction <= SOON_DATA_FRACTION)
                )

            // An expired summary carries 0 days and no hours, so no countdown reaches the labels.
            return ServiceSummary(
                subscriptionId = subscription.id,
                name = uiSafeDisplayText(subscription.name, AppBrand.current.nameEn),
                daysLeft = if (expired) 0L else daysLeft,
                hoursLeft = if (expired) null else hoursLeft,
                dataLeftBytes = dataLeft,
                dataLimitBytes = limit,
                dataFraction = dataFraction,
                timeFraction = when {
                    expired -> 0f
                    // Example: 12 days left gives 0.4; anything past 30 days shows a full ring.
                    daysLeft != null -> (daysLeft.toFloat() / PERIOD_DAYS).coerceIn(0f, 1f)
                    else -> null
                },
                expired = expired,
                outOfData = outOfData,
                expiringSoon = expiringSoon,
                disabled = subscription.status == SubscriptionStatus.Disabled ||
                    subscription.status == SubscriptionStatus.PanelMissing,
                // For an expired card the countdown is suppressed anyway; the unreadable warning
                // only matters for live services.
                expiryUnknown = !expired && SubscriptionAlertPlanner.isUnreadableExpiry(subscription.expiresAt),
                // on_hold = reserved service: expiry is meaningless until first connect.
                reserved = !expired && subscription.panelStatus.trim().equals("on_hold", ignoreCase = true),
            )
        }
    }
}
