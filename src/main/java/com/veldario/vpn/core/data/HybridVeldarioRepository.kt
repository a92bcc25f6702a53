package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.BroadcastNotificationCache
import com.veldario.vpn.core.model.AppAd
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.ImportPreview
import com.veldario.vpn.core.model.InvoiceCreationResult
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.ReceiptAttachment
import com.veldario.vpn.core.model.ReferralSummary
import com.veldario.vpn.core.model.ServiceActionResult
import com.veldario.vpn.core.model.SupportDraft
import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.normalizeNotificationReadStateIds
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Routes each call to the manual or the remote repository. Remote is used only with a mobile
 * session, and manual-prefixed ids stay manual.
 */
class HybridVeldarioRepository(
    private val manual: VeldarioRepository,
    private val remote: VeldarioRepository,
    private val broadcastCache: BroadcastNotificationCache = BroadcastNotificationCache.NONE,
    private val localState: NotificationLocalState = NotificationLocalState.inMemory(),
) : VeldarioRepository {
    /**
     * Session state comes only from the remote repository.
     */
    override fun hasMobileSession(): Boolean = remote.hasMobileSession()

    override suspend fun saveMobileSessionToken(token: String) = remote.saveMobileSessionToken(token)

    /**
     * Remote is cleared first; if it throws, the manual session is left as it was.
     */
    override suspend fun clearMobileSession() {
        remote.clearMobileSession()
        manual.clearMobileSession()
    }

    /**
     * The feed fetches run one after another, so the worst case is two 8 000 ms budgets (16 s)
     * before the dashboard fetch starts.
     */
    override suspend fun dashboard(): DashboardState {
        // Broadcasts and ads each run under their own time budget. When the budget runs
        // out, broadcasts fall back to the persisted cache and ads drop entirely.
        val feedBroadcasts =
            withTimeoutOrNull(FEED_TIMEOUT_MS) { broadcastsWithCache() }
                ?: runCatching { broadcastCache.read() }.getOrDefault(emptyList())
        val feedAds =
            withTimeoutOrNull(FEED_TIMEOUT_MS) { runCatching { remote.appAds() }.getOrNull() }
                .orEmpty()
        // Only the feeds are guarded; a failing remote or manual dashboard call propagates out of
        // dashboard().
        val baseDashboard = if (remote.hasMobileSession()) {
            withManualSubscriptions(remote.dashboard())
        } else {
            manual.dashboard()
        }
        // The persisted cleared/read snapshot is applied to every notification source.
        val localSnapshot = localSnapshot()
        // When either feed has items, `ads` is replaced by the feed ads, even an empty list, so
        // remote dashboard ads survive only when both feeds come back empty.
        return if (feedBroadcasts.isEmpty() && feedAds.isEmpty()) {
            baseDashboard.copy(notifications = localSnapshot.applyTo(baseDashboard.notifications))
        } else {
            baseDashboard.copy(
                notifications =
                    localSnapshot.applyTo(
                        mergeBroadcastNotifications(baseDashboard.notifications, feedBroadcasts),
                    ),
                ads = feedAds,
            )
        }
    }

    // Fresh broadcasts merge into the persisted offline cache; on fetch failure the last
    // persisted broadcasts serve instead. Cached notifications missing from a successful
    // fetch stay untouched (additive union).
    override suspend fun appBroadcastNotifications(): List<VeldarioNotification> =
        localSnapshot().applyTo(broadcastsWithCache())

    // Falls back to an empty snapshot when the local state cannot be read.
    private suspend fun localSnapshot(): NotificationLocalState.Snapshot =
        runCatching { localState.snapshot() }
            .getOrDefault(NotificationLocalState.Snapshot())

    /**
     * Unlike markRead, a failure of the local state here propagates to the caller.
     */
    override suspend fun clearNotifications(
        notificationIds: List<String>,
        cleared: Boolean,
    ) = localState.markCleared(notificationIds, cleared)

    // Shared live-fetch-then-cache-fallback read used by both the merged dashboard feed and
    // the persisted-only read. Persistence failures never surface (runCatching).
    private suspend fun broadcastsWithCache(): List<VeldarioNotification> {
        val cached = runCatching { broadcastCache.read() }.getOrDefault(emptyList())
        val fresh = runCatching { remote.appBroadcastNotifications() }.getOrDefault(emptyList())
        val merged = unionBroadcastsById(cached, fresh)
        // An empty fresh list, from failure or an empty feed, leaves the persisted cache
        // untouched.
        if (fresh.isNotEmpty()) {
            // Only entries present in the fresh feed are written back to the persisted
            // cache; the returned `merged` list stays unpruned.
            val freshIds = fresh.map { it.id }.toSet()
            // Written entries carry the merged read flag, so a read state held only in the cache
            // is kept.
            runCatching { broadcastCache.upsert(merged.filter { it.id in freshIds }) }
        }
        return merged
    }

    // Stable-id union: all cached broadcasts, plus fresh ones; a fresh entry wins over its
    // cached twin but keeps the read flag if either copy was read.
    private fun unionBroadcastsById(
        cached: List<VeldarioNotification>,
        fresh: List<VeldarioNotification>,
    ): List<VeldarioNotification> {
        // Fast paths return the input list itself, without copying or deduplicating.
        if (fresh.isEmpty()) return cached
        if (cached.isEmpty()) return fresh
        // LinkedHashMap keeps cached order: a fresh entry replacing a cached one keeps the cached
        // slot, and fresh-only entries go at the end.
        val byId = LinkedHashMap<String, VeldarioNotification>()
        cached.forEach { byId[it.id] = it }
        fresh.forEach { item ->
            val existing = byId[item.id]
            byId[item.id] =
                if (existing != null) item.copy(read = item.read || existing.read) else item
        }
        return byId.values.toList()
    }

    /**
     * Any failure yields an empty list.
     */
    override suspend fun appAds(): List<AppAd> = runCatching { remote.appAds() }.getOrDefault(emptyList())

    override suspend fun reportAppEvent(
        kind: String,
        dedupKey: String,
        event: String,
    ) = remote.reportAppEvent(kind, dedupKey, event)

    // A broadcast wins over a same-id fetched copy (fresh content) but inherits the
    // fetched read flag so a dismissed announcement does not reappear unread.
    private fun mergeBroadcastNotifications(
        base: List<VeldarioNotification>,
        broadcasts: List<VeldarioNotification>,
    ): List<VeldarioNotification> {
        if (broadcasts.isEmpty()) return base
        val byId = LinkedHashMap<String, VeldarioNotification>()
        base.forEach { byId[it.id] = it }
        broadcasts.forEach { broadcast ->
            val fetched = byId[broadcast.id]
            byId[broadcast.id] = if (fetched != null) broadcast.copy(read = broadcast.read || fetched.read) else broadcast
        }
        // Same ordering rule as markNotificationsRead: descending string comparison with null
        // createdAt last.
        return byId.values
            .sortedByDescending { it.createdAt ?: "" }
    }

    override suspend fun vpnProfile(subscriptionId: String): VpnProfile = serviceRepository(subscriptionId).vpnProfile(subscriptionId)

    override suspend fun refreshSubscription(subscriptionId: String): ServiceActionResult = serviceRepository(subscriptionId).refreshSubscription(subscriptionId)

    override suspend fun subscriptionSourceHost(subscriptionId: String): String? = serviceRepository(subscriptionId).subscriptionSourceHost(subscriptionId)

    override suspend fun stopSubscription(subscriptionId: String): ServiceActionResult = serviceRepository(subscriptionId).stopSubscription(subscriptionId)

    /**
     * Group deletion always goes to manual, regardless of session.
     */
    override suspend fun deleteSubscriptionGroup(groupKey: String) = manual.deleteSubscriptionGroup(groupKey)

    override suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean,
    ): ServiceActionResult =
        if (remote.hasMobileSession()) {
            remote.importSubscription(subscriptionUrl, nickname, transferConsent)
        } else {
            manual.importSubscription(subscriptionUrl, nickname, transferConsent)
        }

    /**
     * Previews always run locally, even with a mobile session.
     */
    override suspend fun previewImport(subscriptionUrl: String): ImportPreview? = manual.previewImport(subscriptionUrl)

    override suspend fun createInvoice(subscriptionId: String): InvoiceCreationResult = serviceRepository(subscriptionId).createInvoice(subscriptionId)

    override suspend fun paymentInstructions(paymentId: String): PaymentInstructions = accountRepository(paymentId).paymentInstructions(paymentId)

    override suspend fun uploadReceipt(
        paymentId: String,
        receipt: ReceiptAttachment,
    ): Payment = accountRepository(paymentId).uploadReceipt(paymentId, receipt)

    override suspend fun createSupportTicket(draft: SupportDraft): SupportTicket = serviceRepository(draft.subscriptionId).createSupportTicket(draft)

    override suspend fun supportTicketThread(ticketId: String): SupportReplyResult = accountRepository(ticketId).supportTicketThread(ticketId)

    override suspend fun replySupportTicket(
        ticketId: String,
        message: String,
    ): SupportReplyResult = accountRepository(ticketId).replySupportTicket(ticketId, message)

    override suspend fun markNotificationsRead(
        notificationIds: List<String>,
        read: Boolean,
    ): List<VeldarioNotification> {
        // Persist the read flags first so they overlay every source on later reads.
        runCatching { localState.markRead(notificationIds, read) }

        // Admin broadcasts have no account backend row, so they never reach the account
        // notification read endpoint. The broadcast subset is updated in the broadcast
        // cache, and the rest goes to the account repositories.
        val ids = normalizeNotificationReadStateIds(notificationIds)
        val broadcasts = runCatching { broadcastCache.read() }.getOrDefault(emptyList())
        val knownBroadcastIds = broadcasts.map { it.id }.toSet()
        // Every cached entry matching an id gets the same flag; the others pass through unchanged.
        val broadcastUpdated = broadcasts.map { if (it.id in ids) it.copy(read = read) else it }
        val touched = broadcastUpdated.filter { it.id in ids }
        // Only changed entries are written back; an upsert failure is ignored.
        if (touched.isNotEmpty()) runCatching { broadcastCache.upsert(touched) }

        // Ids with the broadcast prefix are excluded even when they are not in the cache, so they
        // never reach the account repositories.
        val accountResult = accountNotificationsAfterMarking(ids.filter { it !in knownBroadcastIds && !it.startsWith(BROADCAST_ID_PREFIX) }, read)

        // Cached broadcasts are re-served with their updated read flags alongside the
        // account result.
        val localSnapshot = localSnapshot()
        if (broadcastUpdated.isEmpty()) return localSnapshot.applyTo(accountResult)
        // Account copies of cached broadcast ids are dropped in favour of the cache copies. Every
        // cached broadcast is returned, not only the touched ones.
        val merged = accountResult.filterNot { it.id in knownBroadcastIds } + broadcastUpdated
        // Sorting compares createdAt as strings; a null createdAt becomes "", the smallest string,
        // so it sorts last.
        return localSnapshot.applyTo(merged.sortedByDescending { it.createdAt ?: "" })
    }

    private suspend fun accountNotificationsAfterMarking(
        ids: List<String>,
        read: Boolean,
    ): List<VeldarioNotification> {
        // Without a session every id, manual or not, goes to the manual repository.
        if (!remote.hasMobileSession()) return manual.markNotificationsRead(ids, read)
        // A locally-appended manual announce carries a reserved id that no server row
        // exists for; route those to the manual repo and keep the other ids on the remote
        // markNotificationsRead path.
        val manualIds = ids.filter { it.startsWith(MANUAL_ANNOUNCE_ID_PREFIX) }
        // List minus set removes every occurrence of a manual id, duplicates included.
        val remoteIds = ids - manualIds.toSet()
        // With only manual ids, the remote is still called, for its dashboard notifications, so
        // the result keeps remote rows.
        val remoteResult = if (remoteIds.isNotEmpty()) remote.markNotificationsRead(remoteIds, read) else remote.dashboard().notifications
        if (manualIds.isNotEmpty()) manual.markNotificationsRead(manualIds, read)
        val manualNotifications = manual.dashboard().notifications
        // Keep the locally appended manual announces visible while also keeping the
        // remote result.
        return (remoteResult + manualNotifications).distinctBy { it.id }
    }

    override suspend fun requestTelegramSession(initData: String): String = remote.requestTelegramSession(initData)

    override suspend fun requestEmailMagicLink(email: String): Boolean = remote.requestEmailMagicLink(email)

    override suspend fun verifyEmailMagicLink(token: String): String = remote.verifyEmailMagicLink(token)

    override suspend fun revokeMobileSession() {
        remote.revokeMobileSession()
        manual.clearMobileSession()
    }

    override suspend fun forgetAccountSession(token: String) {
        // The manual repository is not touched here.
        remote.forgetAccountSession(token)
    }

    override suspend fun referralSummary(): ReferralSummary =
        if (remote.hasMobileSession()) remote.referralSummary() else manual.referralSummary()

    private fun serviceRepository(subscriptionId: String): VeldarioRepository = accountRepository(subscriptionId)

    /**
     * The id is trimmed before the prefix check. Without a mobile session everything goes to
     * manual; with one, only manual-prefixed ids do.
     */
    private fun accountRepository(id: String): VeldarioRepository =
        if (remote.hasMobileSession() && !id.trim().startsWith(MANUAL_ID_PREFIX)) remote else manual

    private suspend fun withManualSubscriptions(remoteDashboard: DashboardState): DashboardState {
        val manualDashboard = manual.dashboard()
        // Only manual-prefixed subscriptions are taken from the manual dashboard, but all manual
        // notifications are.
        val manualSubscriptions = manualDashboard.subscriptions.filter { it.id.trim().startsWith(MANUAL_ID_PREFIX) }
        // distinctBy keeps the first copy, so a remote subscription or notification wins over a
        // manual one with the same id.
        if (manualSubscriptions.isEmpty() && manualDashboard.notifications.isEmpty()) return remoteDashboard
        return remoteDashboard.copy(
            subscriptions = (remoteDashboard.subscriptions + manualSubscriptions).distinctBy { it.id },
            notifications = (remoteDashboard.notifications + manualDashboard.notifications).distinctBy { it.id },
            subscriptionGroupKeys = remoteDashboard.subscriptionGroupKeys + manualDashboard.subscriptionGroupKeys,
            subscriptionGroupNames = remoteDashboard.subscriptionGroupNames + manualDashboard.subscriptionGroupNames,
        )
    }

    private companion object {
        /**
         * The manual announce prefix also starts with this prefix, so announce ids route to manual
         * in accountRepository.
         */
        const val MANUAL_ID_PREFIX = "manual-"
        const val BROADCAST_ID_PREFIX = "app_broadcast:"
        const val MANUAL_ANNOUNCE_ID_PREFIX = "manual-announce-"

        // Time budget for each of the broadcast and ad feed fetches.
        const val FEED_TIMEOUT_MS = 8_000L
    }
}
