package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.DashboardState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Paces the automatic refresh of imported subscriptions: [runIfDue] runs a refresh only when the
 * last one, automatic or by the user ([markRefreshed]), is at least the given interval old.
 */
class SubscriptionAutoRefresh(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    @Volatile private var lastRefreshAtMillis: Long? = null

    fun markRefreshed() {
        lastRefreshAtMillis = nowMillis()
    }

    /** Runs [refresh] when due; a call while another refresh runs is skipped. */
    suspend fun runIfDue(intervalMs: Long, refresh: suspend () -> Unit) {
        if (!mutex.tryLock()) return
        try {
            val last = lastRefreshAtMillis
            if (last != null && nowMillis() - last < intervalMs) return
            markRefreshed()
            refresh()
        } finally {
            mutex.unlock()
        }
    }

    companion object {
        /** The one pacing state of this process. */
        val shared: SubscriptionAutoRefresh = SubscriptionAutoRefresh()

        /**
         * One subscription id per imported source: rows whose group key is a source URL rather
         * than their own id, first row of each source first.
         */
        fun sourceIds(dashboard: DashboardState?): List<String> {
            val state = dashboard ?: return emptyList()
            return state.subscriptions
                .mapNotNull { subscription ->
                    val key = state.subscriptionGroupKeys[subscription.id] ?: return@mapNotNull null
                    if (key == subscription.id) null else key to subscription.id
                }
                .distinctBy { it.first }
                .map { it.second }
        }
    }
}
