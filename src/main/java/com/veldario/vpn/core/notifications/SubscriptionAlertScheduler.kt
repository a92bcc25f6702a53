package com.veldario.vpn.core.notifications

import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.network.SubscriptionRenewDeepLink
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopNotifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Schedules subscription alerts as one-shot timers while the app process is alive, and
 * posts alerts that are already due immediately.
 */
object SubscriptionAlertScheduler {

    /**
     * Pending one-shot timers keyed by alert id. Kept in memory only: they fire only while the
     * app process is alive.
     */
    internal val timers = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /** Alert ids already posted by this process. Not persisted. */
    internal val postedThisRun: MutableSet<String> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Daemon thread, so pending timers never keep the process from exiting. One thread runs timer
     * callbacks one at a time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "veldario-subscription-alerts").apply { isDaemon = true }
    }

    /**
     * Reconciles the scheduled alerts with [subscriptions]: schedules every future alert,
     * posts every alert that is already due immediately, and cancels timers whose alerts are
     * no longer planned.
     *
     * [nowMillis] is the instant used to decide which alerts are due and which lie in the future.
     *
     * Suspends while reading the notified-ids set from [preferences] and while recording
     * posted alerts there.
     */
    suspend fun schedule(
        context: Context,
        subscriptions: List<Subscription>,
        preferences: LocalAppPreferences,
        languageTag: String,
        nowMillis: Long = System.currentTimeMillis(),
        groupKeys: Map<String, String> = emptyMap(),
        groupNames: Map<String, String> = emptyMap(),
    ) {
        // Adding the in-memory ids keeps an alert from being posted twice in this run when saving
        // its id to preferences failed.
        val notified = preferences.subscriptionAlertNotifiedIds.first() + postedThisRun
        val alerts = SubscriptionAlertPlanner.plan(
            subscriptions, notified, nowMillis, languageTag, groupKeys, groupNames,
        )
        // Full plan ignoring what's already been posted: every id that is still planned.
        // It is passed along whenever an alert id is recorded as notified.
        val liveAlertIds = SubscriptionAlertPlanner.plan(
            subscriptions,
            notifiedAlertIds = emptySet(),
            nowMillis = nowMillis,
            languageTag = languageTag,
            groupKeys = groupKeys,
            groupNames = groupNames,
        ).map { it.id }.toSet()
        val scheduledIds = LinkedHashSet<String>()
        for (alert in alerts) {
            // Due or overdue alerts post at once. One that fails to post is not recorded, so the
            // next call tries it again.
            if (alert.triggerAtMillis <= nowMillis) {
                if (post(alert)) {
                    postedThisRun.add(alert.id)
                    // A failed save must not stop the loop. The in-memory set still blocks a
                    // repost in this process.
                    runCatching { preferences.markSubscriptionAlertNotified(alert.id, liveAlertIds) }
                }
                continue
            }
            scheduledIds.add(alert.id)
            // compute swaps timers for one id atomically. cancel(false) does not interrupt a
            // callback that is already running.
            timers.compute(alert.id) { _, existing ->
                existing?.cancel(false)
                executor.schedule(
                    Runnable {
                        timers.remove(alert.id)
                        // An earlier pass may have posted this id after the timer was created.
                        if (alert.id !in postedThisRun && post(alert)) {
                            postedThisRun.add(alert.id)
                            // The callback runs on the executor thread, outside any coroutine, so
                            // the suspend call is bridged with runBlocking. That holds up later
                            // timers until the write ends.
                            runCatching { runBlocking { preferences.markSubscriptionAlertNotified(alert.id, liveAlertIds) } }
                        }
                    },
                    alert.triggerAtMillis - nowMillis,
                    TimeUnit.MILLISECONDS,
                )
            }
        }
        // Stale = previously scheduled but no longer upcoming (deleted, renewed, or now past
        // due and handled above).
        for (staleId in timers.keys - scheduledIds) {
            // Cancelling does not interrupt a callback that is already running.
            timers.remove(staleId)?.cancel(false)
        }
    }

    /** Posts [alert] as a desktop toast; returns whether it was posted. */
    internal fun post(alert: SubscriptionAlert): Boolean =
        DesktopNotifier.post(
            DesktopNotifier.Toast(
                key = "subscription-alert:${alert.id}",
                kind = DesktopNotifier.Kind.Reminder,
                title = alert.title,
                body = alert.body,
                onClick = {
                    // Activated: bring the app window forward, then open the renewal link
                    // for the subscription when there is one.
                    DesktopNotifier.openApp?.invoke()
                    SubscriptionRenewDeepLink.uriStringFor(alert.subscriptionId)
                        ?.let { DesktopNotifier.openUri?.invoke(it) }
                },
            ),
        )

    /** Stable non-negative numeric id derived from [value]. */
    internal fun requestCode(value: String): Int = value.hashCode() and 0x7fffffff
}
