package com.veldario.vpn.ui.renew

import androidx.compose.runtime.internal.StabilityInferred
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.notifications.SubscriptionAlertPlanner

/**
 * Decides whether a refreshed subscription snapshot represents a completed renewal and, when it
 * does, by how much the service was extended. Pure logic – depends only on the core models and
 * [SubscriptionAlertPlanner]'s date parsing.
 *
 * Three independent signals are merged, any of which confirms a renewal:
 *  - the expiry date moved materially into the future,
 *  - the data limit ([Subscription.trafficLimitBytes]) grew, or dataLeft grew by a meaningful
 *    (>= [MIN_DATA_BYTES]) amount,
 *  - the key flipped back to active (expired/out-of-data → good), even with no other movement.
 */
@StabilityInferred(parameters = 1)
object RenewalDetector {

    /** Snapshots the readings we compare against when the user returns from the payment page. */
    fun baseline(subscription: Subscription, nowMillis: Long = System.currentTimeMillis()): RenewalBaseline {
        val expiry = SubscriptionAlertPlanner.expiryMillis(subscription.expiresAt)
        // A non-positive limit counts as unlimited: dataLeft is then null and outOfData stays
        // false.
        val limit = subscription.trafficLimitBytes.takeIf { it > 0 }
        // Usage above the limit clamps to zero rather than going negative.
        val left = limit?.let { (it - subscription.trafficUsedBytes).coerceAtLeast(0L) }
        return RenewalBaseline(
            expiryMillis = expiry,
            dataLeftBytes = left,
            dataLimitBytes = limit,
            expired = subscription.status == SubscriptionStatus.Expired ||
                (expiry != null && expiry <= nowMillis),
            outOfData = limit != null && (left ?: 0L) <= 0L,
        )
    }

    /** Returns a [RenewalResult] when [after] shows a renewal versus [before], else null. */
    fun compare(
        before: RenewalBaseline,
        after: Subscription,
        nowMillis: Long = System.currentTimeMillis(),
    ): RenewalResult? {
        val now = baseline(after, nowMillis)

        // Measure the *new* remaining span, not the jump in absolute expiry: start the window at
        // whichever is later of the old expiry and "now" when the old plan had already lapsed.
        val extensionStart = before.expiryMillis?.let { maxOf(it, if (before.expired) nowMillis else it) }
        // A lapsed plan counts from now: expired 10 days ago and renewed to 30 days ahead gives 30
        // days added, not 40. An active plan counts from its old expiry.
        val addedMillis = if (now.expiryMillis != null && extensionStart != null) {
            now.expiryMillis - extensionStart
        } else {
            null
        }
        val timeExtended = addedMillis != null && addedMillis >= MIN_EXTENSION_MS

        // Data extension: limit grew, or dataLeft grew by a real amount.
        val addedData = if (now.dataLeftBytes != null && before.dataLeftBytes != null) {
            now.dataLeftBytes - before.dataLeftBytes
        } else {
            null
        }
        val limitGrew = now.dataLimitBytes != null && before.dataLimitBytes != null &&
            now.dataLimitBytes > before.dataLimitBytes
        // A grown limit confirms a data extension, but addedDataBytes stays null unless dataLeft
        // itself grew by at least MIN_DATA_BYTES.
        val dataExtended = (addedData != null && addedData >= MIN_DATA_BYTES) || limitGrew

        // A key returning to active confirms a renewal on its own, so the result may carry neither
        // days nor data.
        val reactivated = (before.expired && !now.expired) || (before.outOfData && !now.outOfData)
        if (!timeExtended && !dataExtended && !reactivated) return null

        // Round to nearest whole day.
        val addedDays = if (timeExtended && addedMillis != null) {
            ((addedMillis + DAY_MS / 2) / DAY_MS).takeIf { it > 0 }
        } else {
            null
        }
        // Only surface a data figure when the dataLeft growth itself is large enough to show.
        val addedDataBytes = if (dataExtended) addedData?.takeIf { it >= MIN_DATA_BYTES } else null

        // Days round half up: 36 hours gives 2, and under 12 hours gives 0, which is reported as
        // null.
        return RenewalResult(
            subscriptionId = after.id,
            addedDays = addedDays,
            addedDataBytes = addedDataBytes,
        )
    }

    /**
     * Looks for a renewal of the [target] across [subscriptions]. Exact id match is preferred;
     * the sibling set is only used as a fallback when no subscription carries the target's id.
     * The result is normalised to the original [RenewalTarget.subscriptionId].
     */
    fun find(
        target: RenewalTarget,
        subscriptions: List<Subscription>,
        nowMillis: Long = System.currentTimeMillis(),
    ): RenewalResult? {
        val exact = subscriptions.filter { it.id == target.subscriptionId }
        val candidates = if (exact.isNotEmpty()) {
            exact
        } else {
            subscriptions.filter { it.id in target.siblingIds }
        }
        for (candidate in candidates) {
            // The first candidate showing a renewal wins, and its id is replaced so callers see
            // the target's own id.
            compare(target.baseline, candidate, nowMillis)?.let { return it.copy(subscriptionId = target.subscriptionId) }
        }
        return null
    }

    /** Smallest expiry move counted as a time extension (one hour). */
    private const val MIN_EXTENSION_MS = 60L * 60 * 1000L

    /** Rounding unit for whole-day display. */
    private const val DAY_MS = 24L * 60 * 60 * 1000L

    /** Smallest dataLeft growth counted as a data topup (64 MiB). */
    private const val MIN_DATA_BYTES = 64L * 1024 * 1024
}
