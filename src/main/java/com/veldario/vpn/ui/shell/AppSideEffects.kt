package com.veldario.vpn.ui.shell

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.config.routeKeyForSubscription
import com.veldario.vpn.core.data.AppBroadcastSync
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.notifications.BroadcastNotifier
import com.veldario.vpn.core.vpn.VpnFasterServerNudgeGate
import com.veldario.vpn.ui.account.accountRouteIds
import com.veldario.vpn.ui.screens.canStartVpn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Drives the two background [AccountEffects] side effects off [VeldarioAppViewModel]: rescheduling
 * alerts whenever subscriptions, alert groups, or the language change, and posting notifications
 * for newly published app-wide broadcasts.
 */
internal fun VeldarioAppViewModel.launchAccountSideEffects(
    scope: CoroutineScope,
    effects: AccountEffects,
) {
    // Reschedule alerts only when schedule-relevant inputs change (subscriptions, alert groups,
    // or language); identical consecutive values are dropped.
    scope.launch {
        // Reading uiState and languageTag inside snapshotFlow re-emits when either changes; a null
        // uiState still emits (null, tag), which the collector skips.
        val scheduleInputs = snapshotFlow {
            uiState?.let { s ->
                s.subscriptions to AlertGroups(s.subscriptionGroupKeys, s.subscriptionGroupNames)
            } to languageTag
        }.distinctUntilChanged()
        // runCatching keeps a failed scheduleAlerts from ending the collector, so later input
        // changes still reschedule.
        scheduleInputs.collect { (schedule, tag) ->
            schedule?.let { (subscriptions, groups) ->
                runCatching { effects.scheduleAlerts(subscriptions, groups, tag) }
            }
        }
    }
    // Surface newly published app-wide broadcasts as notifications exactly once
    // (ids persisted as notified). The first sync only seeds the baseline — existing
    // broadcasts are never announced.
    scope.launch {
        snapshotFlow { uiState?.notifications }
            .distinctUntilChanged()
            .collect { notifications ->
                val appBroadcasts = (notifications ?: emptyList())
                    .filter { it.kind == "app_broadcast" }
                // An empty feed neither seeds the baseline nor posts anything.
                if (appBroadcasts.isEmpty()) return@collect
                // A failing preference read or seed leaves this emission unprocessed but keeps
                // collection alive.
                runCatching {
                // True means this emission only established the baseline, so nothing is posted.
                if (AppBroadcastSync.seedBaselineIfNeeded(preferences, appBroadcasts)) return@runCatching
                val notified = preferences.broadcastNotifiedIds.first()
                // The current feed's trimmed, non-blank ids, passed along with each id marked as
                // notified.
                val feedIds = appBroadcasts.mapNotNull { it.id.trim().takeIf(String::isNotBlank) }.toSet()
                BroadcastNotifier.newBroadcastIds(appBroadcasts, notified).forEach { notification ->
                    // Only mark as notified if the post succeeded; otherwise leave it unmarked so
                    // it can be announced on a later emission.
                    if (effects.postBroadcast(notification)) {
                        preferences.markBroadcastNotified(notification.id, feedIds)
                    }
                }
                }
            }
    }
}

/**
 * Picks a better-throughput sibling to nudge the user toward by comparing throughput keyed on the
 * route node (`routeKeyForSubscription`). Returns the best eligible non-active subscription whose
 * throughput is materially above [currentBestKbps] (the active route's own throughput), or null to
 * stay silent. The active subscription is always excluded from candidacy so a same-route sibling can
 * never self-nudge by comparing against itself.
 */
internal suspend fun VeldarioAppViewModel.fasterServerCandidate(currentBestKbps: Long): Subscription? {
    // Pin the picked server to the active profile/account so the candidate pool doesn't span
    // unrelated accounts' subscriptions.
    val accountSubscriptionIds = chosenProfile?.subscriptionId
        ?.let { accountRouteIds(it) }
    val subscriptions = dashboard?.subscriptions.orEmpty()
        .filter { canStartVpn(it) && (accountSubscriptionIds == null || it.id in accountSubscriptionIds) }
    // Nothing eligible means no need to fetch route stats.
    if (subscriptions.isEmpty()) return null
    // A throwing or null stats source yields no nudge.
    val stats = runCatching { routeStatsSource() }.getOrNull() ?: return null
    // With no selected profile this is null and no candidate is excluded.
    val activeSubId = selectedProfile?.subscriptionId
    // On equal throughput, maxByOrNull keeps the first candidate in list order.
    return subscriptions
        .mapNotNull { sub ->
            val key = routeKeyForSubscription(sub) ?: return@mapNotNull null
            val kbps = stats[key]?.effectiveThroughputKbps ?: return@mapNotNull null
            // Zero throughput never qualifies, whatever the current route reports.
            sub.takeIf { it.id != activeSubId && kbps > 0L && VpnFasterServerNudgeGate.materiallyBetter(kbps, currentBestKbps, VeldarioAppViewModel.FASTER_SERVER_MARGIN_MULTIPLE, VeldarioAppViewModel.FASTER_SERVER_MIN_CANDIDATE_KBPS) }?.let { it to kbps }
        }
        .maxByOrNull { it.second }
        ?.first
}
