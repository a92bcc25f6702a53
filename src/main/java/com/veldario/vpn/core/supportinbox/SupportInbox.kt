package com.veldario.vpn.core.supportinbox

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.BugReportOutcome
import com.veldario.vpn.core.bugreport.ReportThreadHook
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopNotifier
import com.veldario.vpn.platform.Log
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.supportinbox.SupportInboxCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's entry point into the support inbox — the threads its own bug
 * reports opened, and how they are read and answered.
 *
 * One application scope, one background loop, safe to call from anywhere.
 */
object SupportInbox {

    /** Switch for the whole feature. */
    val enabled: Boolean get() = true

    private const val TAG = "VeldarioSupportInbox"

    /** Cadence of the background loop. */
    private const val LOOP_TICK_MS = 60_000L

    /** Waiting after app start before the first poll. */
    private const val START_DELAY_MS = 8_000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every other job on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var loop: Job? = null

    /** The one authoritative snapshot. Every screen in the feature renders this. */
    private val _state = MutableStateFlow(InboxState())
    val state: StateFlow<InboxState> = _state.asStateFlow()

    @Volatile private var store: SupportInboxStore? = null
    @Volatile private var appContext: Context? = null

    /** The thread the user currently has open, set by the host app and handed
     *  to the sync. */
    @Volatile var openThreadId: String? = null

    /** The transport the sync goes through. A seam, exactly as [notifier] is:
     *  production keeps [SupportInboxApi.live], a test can replace it. */
    @Volatile
    internal var api: SupportInboxApi = SupportInboxApi.live

    /** The notification raised on a fresh teammate reply.
     *
     *  It is a seam so a test can drive the sync and count notifications.
     *  Production keeps [postToast]. */
    @Volatile
    internal var notifier: (thread: StoredThread, fresh: List<StoredMessage>) -> Unit =
        ::postToast

    /** The language notification copy is resolved in. Set by the host. */
    @Volatile var language: AppLanguage = AppLanguage.Fa

    /** Test seam: swap the store directly. */
    internal fun installForTest(testStore: SupportInboxStore?, context: Context? = null) {
        store = testStore
        appContext = context
        _state.value = testStore?.state() ?: InboxState()
    }

    // region — Lifecycle

    /**
     * Kick off automatic polling. Safe to call every process start; a second
     * call while the loop is running is a no-op.
     *
     * The loop lives exactly as long as the process.
     */
    fun start(context: Context) {
        // Stored even when the feature is off, so later calls that pass no context can still reach
        // one.
        appContext = context.applicationContext
        if (!enabled) return
        synchronized(this) {
            // Checked and set under the same monitor so two racing first calls cannot both launch
            // a loop. A loop that ended or was cancelled is replaced on the next call.
            if (loop?.isActive == true) return
            loop = scope.launch {
                // The store opens before the start delay, so screens can render stored threads
                // during the first eight seconds.
                ensureStore(context)
                delay(START_DELAY_MS)
                refreshNow(background = false)
                while (isActive) {
                    delay(LOOP_TICK_MS)
                    val s = store ?: continue
                    // Poll when the store asks for it, or when a queued reply
                    // is still waiting to go out.
                    if (s.needsPolling() || s.state().outbox.any { !it.failed }) {
                        refreshNow(background = true)
                    }
                }
            }
        }
    }

    /** Lazily open the vault. Failure is logged and swallowed: a vault that cannot
     *  open must never take the rest of the app down with it. */
    private fun ensureStore(context: Context?): SupportInboxStore? {
        store?.let { return it }
        val ctx = context ?: appContext ?: return null
        synchronized(this) {
            // Second check inside the monitor: another caller may have opened the store while this
            // one waited.
            store?.let { return it }
            return runCatching {
                SupportInboxStore(ProtectedBlob(ctx.applicationContext.getProtectedPreferences(PREFS)))
            }
                .onFailure { Log.w(TAG, "support inbox store unavailable: ${it.javaClass.simpleName}") }
                .getOrNull()
                ?.also {
                    store = it
                    // The snapshot is published as soon as the store opens, before any poll has
                    // run.
                    _state.value = it.state()
                }
        }
    }

    // endregion

    // region — Hook used by the bug-report path

    /** The hook the bug-report path calls to key reports and record their
     *  outcomes. */
    fun reportHook(context: Context): ReportThreadHook = object : ReportThreadHook {
        override fun keyFor(reportId: String, category: String): String? =
            keyForReport(context, reportId, category)

        override fun onOutcome(reportId: String, outcome: BugReportOutcome, reportText: String) =
            onReportOutcome(context, reportId, outcome, reportText)
    }

    /**
     * The store's key for [reportId]. Returns null when the inbox is off, no
     * store is available or no key could be made.
     */
    fun keyForReport(context: Context, reportId: String, category: String?): String? {
        if (!enabled) return null
        val s = ensureStore(context) ?: return null
        // A throwing store yields null like any other missing key. State is still published, since
        // the store may have changed before it threw.
        val key = runCatching { s.keyForReport(reportId, category) }.getOrNull()
        publish()
        return key
    }

    /** Resolve a report-send outcome into the inbox's own bookkeeping. */
    fun onReportOutcome(
        context: Context,
        reportId: String,
        outcome: BugReportOutcome,
        reportText: String?,
    ) {
        val s = ensureStore(context) ?: return
        when (outcome) {
            is BugReportOutcome.Delivered -> {
                val threadId = outcome.threadId
                // With no thread to attach to, the pending key is dropped rather than left
                // waiting.
                if (threadId == null) {
                    // Accepted but no thread came back: drop the pending key.
                    s.dropPendingKey(reportId)
                } else {
                    s.registerThread(
                        reportId = reportId,
                        threadId = threadId,
                        ticketRef = outcome.ticketRef,
                        reportText = reportText,
                    )
                }
                publish()
            }
            is BugReportOutcome.Rejected -> {
                s.dropPendingKey(reportId)
                publish()
            }
            // Retry: keep the pending key.
            is BugReportOutcome.Retry -> Unit
        }
    }

    // endregion

    // region — Reading

    /**
     * Refresh now. Runs under [lock] so it never overlaps a send.
     *
     * Returns null with the inbox off, without a store, or when the poll failed.
     */
    suspend fun refreshNow(background: Boolean): SupportInboxSync.PollOutcome? =
        withContext(Dispatchers.IO) {
            if (!enabled) return@withContext null
            val s = ensureStore(null) ?: return@withContext null
            // Polls and reply flushes share this mutex, so a poll never runs while queued replies
            // are being sent, and the other way round.
            lock.withLock {
                val outcome = runCatching { syncFor(s).poll(background) }
                    .onFailure { Log.w(TAG, "support inbox poll failed: ${it.javaClass.simpleName}") }
                    .getOrNull()
                // Publish whatever did land even if the poll failed.
                publish()
                outcome
            }
        }

    /**
     * A fresh sync is built per call, so it picks up the [api] and [notifier] current at that
     * moment, including test swaps.
     */
    private fun syncFor(s: SupportInboxStore): SupportInboxSync =
        SupportInboxSync(
            s,
            api,
            { appContext?.let { DataStoreLocalAppPreferences(it).ensureInstallId() }.orEmpty() },
            { t, f -> runCatching { notifier(t, f) } },
            { openThreadId },
        )

    /** Fire a refresh without blocking the caller; the result is reflected
     *  via [state]. */
    fun refreshInBackground() {
        if (!enabled) return
        scope.launch { refreshNow(background = false) }
    }

    // endregion

    // region — Replying

    /**
     * Queue [text] as a reply to [threadId] and try once to deliver it.
     *
     * Returns the per-attempt result, or null when nothing was queued or the
     * attempt failed.
     */
    suspend fun send(threadId: String, text: String): ReplyResult? =
        withContext(Dispatchers.IO) {
            val s = ensureStore(null) ?: return@withContext null
            val queued = s.queueReply(threadId, text) ?: return@withContext null
            // Published before waiting on the lock, so the queued reply is visible even while a
            // poll holds it.
            publish() // the queued reply shows at once
            val result = lock.withLock {
                // Null when the flush throws or its result map has no entry for this reply.
                runCatching { syncFor(s).flushReplies(true, queued.clientMsgId)[queued.clientMsgId] }.getOrNull()
            }
            publish()
            result
        }

    /** Re-attempt one unsent reply. */
    fun retry(clientMsgId: String) {
        // The store is not opened here. Without one, the retry does nothing.
        val s = store ?: return
        s.retryReply(clientMsgId)
        publish()
        // The outcome of this flush is not returned. Callers see it only through [state].
        scope.launch {
            lock.withLock {
                runCatching { syncFor(s).flushReplies(true, clientMsgId) }
            }
            publish()
        }
    }

    // endregion

    // region — Read / unread

    /** Mark a thread as read. */
    fun markRead(threadId: String) {
        store?.markRead(threadId)
        publish()
    }

    /** Push the store's current snapshot to [state]. */
    private fun publish() {
        store?.let { _state.value = it.state() }
    }

    // endregion

    // region — Notification

    /**
     * Raise a tray toast for a fresh teammate reply.
     *
     * Tapping the toast opens the app and asks the Support inbox to show the
     * conversation that changed.
     */
    private fun postToast(thread: StoredThread, fresh: List<StoredMessage>) {
        val brand = AppBrand.current
        val lang = language
        val title = SupportInboxCopy.notificationTitle.with(
            "brand" to if (lang == AppLanguage.Fa) brand.nameFa else brand.nameEn,
        ).resolve(lang)
        // Only the newest fresh message is shown. A missing or blank body falls back to the
        // generic copy.
        val body = fresh.lastOrNull()?.text?.let { toastBody(it) }?.takeIf { it.isNotBlank() }
            ?: SupportInboxCopy.notificationPublic.resolve(lang)
        DesktopNotifier.post(
            DesktopNotifier.Toast(
                // Stable per thread.
                key = "support:${thread.id}",
                kind = DesktopNotifier.Kind.Support,
                title = title,
                body = body,
                onClick = {
                    DesktopNotifier.openApp?.invoke()
                    SupportInboxNav.request(thread.id)
                },
            ),
        )
    }

    /**
     * The toast body for a teammate reply: collapsed to one line and capped to
     * [TOAST_MAX] characters.
     */
    internal fun toastBody(text: String): String {
        // "Hi\n\n  there " becomes "Hi there".
        val flat = text.replace(Regex("\\s+"), " ").trim()
        // A 200-character line keeps its first 180 characters, loses any trailing spaces and gains
        // an ellipsis, so it is at most 181 characters.
        return if (flat.length <= TOAST_MAX) flat else flat.take(TOAST_MAX).trimEnd() + "\u2026"
    }

    private const val TOAST_MAX = 180

    // endregion

    private const val PREFS = "support_inbox"
}
