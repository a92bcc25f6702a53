package com.veldario.vpn.core.data

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.cache.VeldarioDatabase
import com.veldario.vpn.core.cache.RoomBroadcastNotificationCache
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.network.ApiV0Gateway
import com.veldario.vpn.core.network.VeldarioApiClient
import com.veldario.vpn.core.notifications.BroadcastNotifier
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Pulls the app-broadcasts feed and turns new broadcasts into local device
 * notifications.
 */
object AppBroadcastSync {
    private const val TAG = "VeldarioVpn"

    /**
     * Minimum time between two refresh passes. The in-flight guard keeps
     * overlapping callers from running a second pass at the same time.
     */
    private const val MIN_REFRESH_INTERVAL_MS = 30_000L

    /**
     * With a supervisor job, one failed launch does not cancel the scope for later connects.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicBoolean(false)

    @Volatile
    private var lastRefreshAtMillis: Long = 0L

    private val gateway: ApiV0Gateway by lazy { VeldarioApiClient({ null }) }

    /**
     * Fire-and-forget refresh from the connect path; a failure is only logged.
     */
    fun onVpnConnected(context: Context) {
        val app = context.applicationContext
        scope.launch {
            runCatching { refresh(app) }.onFailure { t ->
                Log.w(TAG, "app-broadcast sync failed: ${t.javaClass.simpleName}")
            }
        }
    }

    /**
     * One fetch + baseline-or-notify pass. Returns true when the pass
     * completed, false when skipped (the brand has no main-app feeds, a
     * recent pass already ran, a pass is already in flight, or the fetch
     * was empty or failed).
     */
    suspend fun refresh(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val app = context.applicationContext
        if (!AppBrand.current.mainAppFeeds) return false
        // The time check comes before the claim, so a throttled call never touches the flag. The
        // initial value of 0 lets the first call through.
        if (nowMillis - lastRefreshAtMillis < MIN_REFRESH_INTERVAL_MS) return false
        // Only one caller wins the claim. The finally block releases it on every return, including
        // the early ones below.
        if (!inFlight.compareAndSet(false, true)) return false
        try {
        // Stamped before the fetch, so a failed or empty fetch still blocks retries for the full
        // interval. A pass at 100_000 ms blocks calls until 130_000 ms.
        lastRefreshAtMillis = nowMillis

        // A failed fetch is treated like an empty feed.
        val fetched = runCatching { gateway.appBroadcastNotifications().items.map { it.toDomain() } }
            .getOrDefault(emptyList())
        if (fetched.isEmpty()) return false

        val cache = RoomBroadcastNotificationCache(
            VeldarioDatabase.getInstance(app).broadcastNotificationDao(),
        )

        // Carry the known read state into the cached rows before they are replaced.
        val localState = runCatching { DataStoreNotificationLocalState(app).snapshot() }
            .getOrDefault(NotificationLocalState.Snapshot())
        val cachedBefore = runCatching { cache.read() }.getOrDefault(emptyList())
        // A failed upsert is ignored, and posting still goes ahead.
        runCatching { cache.upsert(keepReadState(fetched, cachedBefore, localState.read)) }

        val prefs = DataStoreLocalAppPreferences(app)
        // On the first pass the cache is still updated, but nothing is posted. Existing broadcasts
        // are only recorded.
        if (seedBaselineIfNeeded(prefs, fetched)) return true

        val notified = runCatching { prefs.broadcastNotifiedIds.first() }
            .getOrDefault(emptySet())
        // Trimmed and with blank ids dropped, this set is the live feed the ledger is trimmed to.
        val feedIds = fetched.mapNotNull { it.id.trim().takeIf(String::isNotBlank) }.toSet()
        // Post only what the user has neither read nor cleared.
        val toPost = fetched.filterNot { it.id in localState.read || it.id in localState.cleared }
        for (notification in BroadcastNotifier.newBroadcastIds(toPost, notified)) {
            // An id is recorded only when posting succeeded, so a failed post is tried again on a
            // later pass.
            if (BroadcastNotifier.post(app, notification)) {
                // Recorded per notification; feedIds keeps the ledger bounded to the live feed.
                runCatching { prefs.markBroadcastNotified(notification.id, feedIds) }
            }
        }
        return true
        } finally {
            inFlight.set(false)
        }
    }

    /**
     * Marks fetched items as read when the cache or the local read state
     * already has them read.
     */
    internal fun keepReadState(
        fetched: List<VeldarioNotification>,
        cached: List<VeldarioNotification>,
        readIds: Set<String>,
    ): List<VeldarioNotification> {
        val cachedRead = cached.filter { it.read }.map { it.id }.toSet()
        return fetched.map { item ->
            if (!item.read && (item.id in cachedRead || item.id in readIds)) item.copy(read = true) else item
        }
    }

    /**
     * First-run baseline: existing broadcasts are recorded as notified without
     * being posted. Returns true when it seeded and false once the baseline
     * already exists.
     */
    suspend fun seedBaselineIfNeeded(prefs: LocalAppPreferences, feed: List<VeldarioNotification>): Boolean {
        if (prefs.broadcastBaselineSeeded.first()) return false
        feed.forEach {
            // Blank ids are never recorded.
            if (it.id.isNotBlank()) {
                prefs.markBroadcastNotified(it.id)
            }
        }
        prefs.markBroadcastBaselineSeeded()
        return true
    }
}
