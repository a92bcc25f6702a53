package com.veldario.vpn.core.supportinbox

import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json

/**
 * The support conversations, as the app sees them.
 *
 *  - One JSON blob, kept in a [SecretBlob]. It is read once, cached, and written wholesale on every
 *    change, so there is no partial on-disk state to corrupt.
 *
 *  - The clock is injected. Backoff, "is this reply due" and the retention windows are all computed
 *    from it.
 */
class SupportInboxStore(
    private val blob: SecretBlob,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // ignoreUnknownKeys lets a stored blob with fields this class does not declare still decode,
    // instead of failing and falling back to an empty state. With explicitNulls off, null fields
    // are left out of the blob and decode back to their defaults.
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    // The instance lock guards every read and write of this field. The volatile marker only makes
    // the latest value visible.
    @Volatile
    private var cached: InboxState? = null

    /** Decrypted on first use; a blob that is missing or unreadable starts an empty state. */
    @Synchronized
    fun state(): InboxState = cached
        ?: (blob.read()
            ?.let { raw -> runCatching { json.decodeFromString(InboxState.serializer(), raw) }.getOrNull() }
            ?: InboxState()).also { cached = it }

    @Synchronized
    fun update(change: (InboxState) -> InboxState): InboxState {
        val next = change(state())
        // Data-class equality makes a change that alters nothing skip the disk write entirely.
        // Callers rely on this when they return the state untouched.
        if (next != cached) {
            // Write first, then publish: a state that exists only in memory is lost when the process dies.
            blob.write(json.encodeToString(InboxState.serializer(), next))
            cached = next
        }
        return next
    }

    // ---- report submission ----

    @Synchronized
    fun keyForReport(reportId: String, category: String?): String {
        val state = state()
        val existing = state.pendingKeys[reportId]
        // Reusing a still-valid key means a report submitted twice sends the same key both times.
        // A key that fails ReplyKeys.isValid is replaced.
        if (existing != null && ReplyKeys.isValid(existing)) return existing
        val fresh = ReplyKeys.newKey()
        // Maps built with plus keep insertion order, so takeLast drops the oldest entries. With 20
        // keys already pending, a 21st evicts the first. Re-adding an existing report id keeps its
        // original slot.
        update { current ->
            // Bounded: a report the server never acknowledges must not pile up keys for ever.
            val keys = (current.pendingKeys + (reportId to fresh)).entries
                .toList()
                .takeLast(MAX_PENDING_KEYS)
                .associate { it.key to it.value }
            // A null category leaves any earlier category for this report in place. Categories
            // whose key was evicted are filtered out below.
            val categories = if (category != null) {
                current.pendingCategories + (reportId to category)
            } else {
                current.pendingCategories
            }
            current.copy(
                pendingKeys = keys,
                pendingCategories = categories.filterKeys(keys::containsKey),
            )
        }
        return fresh
    }

    fun dropPendingKey(reportId: String) {
        update {
            it.copy(
                pendingKeys = it.pendingKeys - reportId,
                pendingCategories = it.pendingCategories - reportId,
            )
        }
    }

    /**
     * Promote a key that was minted for a report into a real thread.
     *
     * Idempotent by thread id: if the thread is already known, the key is simply retired.
     *
     * Returns the thread, or null if the id is malformed or no key is pending for the report.
     */
    fun registerThread(
        reportId: String,
        threadId: String,
        ticketRef: String?,
        reportText: String?,
    ): StoredThread? {
        // A malformed id returns before update, so nothing is written.
        val id = ReplyKeys.safeThreadId(threadId) ?: return null
        var thread: StoredThread? = null
        update { state ->
            val known = state.threads.firstOrNull { it.id == id }
            val key = state.pendingKeys[reportId]
            if (known != null) {
                thread = known
                state.copy(
                    pendingKeys = state.pendingKeys - reportId,
                    pendingCategories = state.pendingCategories - reportId,
                )
            } else if (key == null) {
                // No key is pending for this report, so nothing changes, nothing is written, and
                // the caller gets null.
                state
            } else {
                val now = clock()
                // The seed's id matches LOCAL_REPORT_ID. A blank report produces a thread with no
                // messages.
                val seed = reportText?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    listOf(StoredMessage(id = "local-report", from = "me", text = it.take(4000), atMillis = now))
                } ?: emptyList()
                val created = StoredThread(
                    id = id,
                    key = key,
                    ticketRef = ticketRef,
                    category = state.pendingCategories[reportId],
                    createdAtMillis = now,
                    // Until the first poll replaces this with the server's copy, show the user what
                    // they sent.
                    messages = seed,
                )
                thread = created
                state.copy(
                    threads = state.threads + created,
                    pendingKeys = state.pendingKeys - reportId,
                    pendingCategories = state.pendingCategories - reportId,
                )
            }
        }
        return thread
    }

    // ---- polling ----

    /** Is there anything worth spending a job on? Any thread other than one that is synced, closed and
     *  untouched for a week, or any reply still waiting to be sent. */
    fun needsPolling(now: Long = clock()): Boolean {
        val state = state()
        val underWatch = state.threads.any {
            // 604_800_000 ms is 7 days. A thread that has never synced is always watched, whatever
            // its age or status.
            !(it.synced && it.threadStatus == ThreadStatus.Closed && now - it.updatedAtMillis >= SupportInboxRules.ACTIVE_WINDOW_MS)
        }
        // Failed replies wait for a manual retry, so they never keep polling alive.
        return underWatch || state.outbox.any { !it.failed }
    }

    /** How often to spend a job: the server's interval, but never more often than every 15 minutes.
     *  [needsPolling] decides whether to spend it at all. */
    fun periodicIntervalMs(): Long = max(SupportInboxRules.MIN_PERIODIC_MS, state().pollAfterS * 1000)

    // Only the backoff gate is checked here. The interval since the last poll is not.
    fun mayPoll(now: Long = clock()): Boolean = now >= state().nextPollAtMillis

    /** An opportunistic poll waits until the last one is at least the server's interval old, less
     *  [JOB_SLACK_MS]. */
    fun pollDue(now: Long = clock()): Boolean {
        val state = state()
        // With pollAfterS = 900, a poll is due once 900_000 - 120_000 = 780_000 ms (13 minutes)
        // have passed since the last one. The slack lets a job that fires slightly early still
        // count.
        return now >= state.nextPollAtMillis && now - state.lastPollAtMillis >= state.pollAfterS * 1000 - JOB_SLACK_MS
    }

    fun onRateLimited(retryAfterS: Long) {
        val now = clock()
        // Setting lastPollAtMillis as well makes pollDue wait a full interval after the
        // retry-after window ends.
        update { it.copy(nextPollAtMillis = now + retryAfterS * 1000, lastPollAtMillis = now) }
    }

    /** A failed poll is retried after a fixed minute rather than on the server's cadence. */
    fun onPollFailed() {
        val now = clock()
        // lastPollAtMillis is left alone, so pollDue only waits out the minute.
        update { it.copy(nextPollAtMillis = now + SupportInboxRules.MIN_POLL_GAP_MS) }
    }

    /** Merge a polled list into local state. Returns the messages that are new *and* unread, so the
     *  caller can raise a notification for them. */
    fun merge(
        threads: List<WireThread>,
        pollAfterS: Long?,
        openThreadId: String? = null,
    ): List<Pair<StoredThread, List<StoredMessage>>> {
        val now = clock()
        var raised: List<Pair<StoredThread, List<StoredMessage>>> = emptyList()
        update { state ->
            val byId = threads.associateBy { it.id }
            // Local threads come from state.threads alone. A remote thread unknown here is never
            // added; only registerThread creates threads.
            val gone = threads.filter { it.gone }.map { it.id }.toSet()
            val notify = mutableListOf<Pair<StoredThread, List<StoredMessage>>>()
            val merged = state.threads.mapNotNull { local ->
                val remote = byId[local.id]
                when {
                    // Not in this response: keep what we have.
                    remote == null -> local
                    // Deleted server-side: forget it.
                    remote.gone -> null
                    else -> {
                        // Only "me"/"support" messages with text and an id are kept, the first
                        // copy of each id, the newest 50, with id and text truncated. If all of
                        // them are filtered out, ifEmpty keeps the local list.
                        val stored = remote.messages
                            .filter { (it.from == "me" || it.from == "support") && it.text.isNotBlank() && it.id.isNotBlank() }
                            .distinctBy { it.id }
                            .takeLast(SupportInboxRules.MESSAGES_KEPT)
                            .map {
                                StoredMessage(
                                    id = it.id.take(64),
                                    from = it.from,
                                    text = it.text.take(SupportInboxRules.MESSAGE_MAX_CHARS),
                                    atMillis = SupportInboxStore.parseMillis(it.at),
                                    via = it.via,
                                )
                            }
                            // An empty list means "this response did not include messages" — keep
                            // what we have rather than blanking the thread.
                            .ifEmpty { local.messages }
                        // Ids of support messages pruned from the list fall out of readIds and
                        // notifiedIds below. This keeps both sets bounded by the 50 held messages.
                        val supportIds = stored.filter { it.fromSupport }.map { it.id }.toSet()
                        val readIds = if (local.id == openThreadId) {
                            // On screen: read by definition.
                            supportIds
                        } else {
                            local.readIds.intersect(supportIds)
                        }
                        // A message is raised once: only if it is unread and has not been notified
                        // before.
                        val fresh = stored.filter { it.fromSupport && it.id !in readIds && it.id !in local.notifiedIds }
                        val updated = local.copy(
                            ticketRef = remote.ticketRef?.trim()?.take(32)?.takeIf { it.isNotEmpty() } ?: local.ticketRef,
                            // Never move backwards: the newest of what we had, the server's date and
                            // the newest message held.
                            updatedAtMillis = maxOf(
                                local.updatedAtMillis,
                                parseMillis(remote.updatedAt) ?: 0L,
                                stored.mapNotNull { it.atMillis }.maxOrNull() ?: 0L,
                            ),
                            status = ThreadStatus.of(remote.status).wire,
                            canReply = remote.canReply,
                            messages = stored,
                            readIds = readIds,
                            // Acknowledged against the *current* message set: a bubble we have since
                            // pruned cannot be waiting for a notification it can never trigger.
                            notifiedIds = local.notifiedIds.intersect(supportIds) + fresh.map { it.id },
                            synced = true,
                        )
                        if (fresh.isNotEmpty()) notify += updated to fresh
                        updated
                    }
                }
            }
            raised = notify
            state.copy(
                threads = merged,
                // Replies for a thread that no longer exists are dropped here, in the same write that
                // learns about the deletion.
                outbox = state.outbox.filter { it.threadId !in gone },
                pollAfterS = (pollAfterS ?: SupportInboxRules.DEFAULT_POLL_AFTER_S).coerceIn(60L, SupportInboxRules.MAX_POLL_AFTER_S),
                nextPollAtMillis = now + SupportInboxRules.MIN_POLL_GAP_MS,
                lastPollAtMillis = now,
            )
        }
        return raised
    }

    /** Forgets threads, and replies, untouched for 60 days. */
    fun prune() {
        val now = clock()
        update { state ->
            val threads = state.threads.filter { now - it.updatedAtMillis <= SupportInboxRules.KEEP_MS }
            val ids = threads.map { it.id }.toSet()
            state.copy(
                threads = threads,
                outbox = state.outbox.filter { it.threadId in ids && now - it.createdAtMillis <= SupportInboxRules.KEEP_MS },
            )
        }
    }

    // ---- read receipts and notification dedupe ----

    fun markRead(threadId: String) {
        update {
            it.copy(threads = it.threads.map { t ->
                if (t.id == threadId) {
                    // Every support message currently held.
                    t.copy(readIds = t.messages.filter { it.fromSupport }.map { it.id }.toSet())
                } else {
                    t
                }
            })
        }
    }

    fun hasUnread(): Boolean = state().threads.any { it.unread }

    fun thread(id: String): StoredThread? = state().threads.firstOrNull { it.id == id }

    /** The user has now been asked — granted or not. */
    fun markAskedNotifications() {
        update { it.copy(askedNotifications = true) }
    }

    // ---- reply outbox ----

    /** Queue a reply. It is persisted before anything is sent. Returns null for blank text or an
     *  unknown thread. */
    fun queueReply(threadId: String, text: String, clientMsgId: String = UUID.randomUUID().toString()): QueuedReply? {
        // Trimming before the 2000-character cap keeps surrounding whitespace from using up the
        // limit.
        val clean = text.trim().take(SupportInboxRules.REPLY_MAX_CHARS)
        if (clean.isEmpty() || thread(threadId) == null) return null
        val reply = QueuedReply(clientMsgId = clientMsgId, threadId = threadId, text = clean, createdAtMillis = clock())
        update { it.copy(outbox = it.outbox + reply) }
        return reply
    }

    /** Replies that are not failed and are due for sending (or all of them with [force]), oldest
     *  first. [only] restricts the result to one specific reply. */
    fun dueReplies(force: Boolean = false, only: String? = null): List<QueuedReply> {
        val now = clock()
        return state().outbox
            .filter { !it.failed && (only == null || it.clientMsgId == only) }
            .filter { force || it.nextAtMillis <= now }
            .sortedBy { it.createdAtMillis }
    }

    fun applyReply(clientMsgId: String, result: ReplyResult) {
        val now = clock()
        update { state ->
            val item = state.outbox.firstOrNull { it.clientMsgId == clientMsgId } ?: return@update state
            when (result) {
                is ReplyResult.Ok -> {
                    val m = result.message
                    val stored = StoredMessage(
                        id = m.id.take(64),
                        from = "me",
                        text = (m.text.ifBlank { item.text }).take(SupportInboxRules.MESSAGE_MAX_CHARS),
                        atMillis = parseMillis(m.at) ?: now,
                        via = m.via ?: "app",
                    )
                    val outbox = state.outbox.filter { it.clientMsgId != clientMsgId }
                    state.copy(
                        outbox = outbox,
                        threads = state.threads.map { t ->
                            if (t.id != item.threadId) {
                                t
                            } else {
                                // Removing any bubble with the same id first means a repeated Ok
                                // does not duplicate it.
                                val messages = (t.messages.filterNot { it.id == stored.id } + stored).takeLast(SupportInboxRules.MESSAGES_KEPT)
                                // A reply to an answered or closed thread opens it again.
                                val status = when (t.threadStatus) {
                                    ThreadStatus.Answered, ThreadStatus.Closed -> ThreadStatus.Open.wire
                                    else -> t.status
                                }
                                t.copy(messages = messages, status = status, updatedAtMillis = maxOf(t.updatedAtMillis, now))
                            }
                        },
                    )
                }

                // Only this reply is marked failed. Other queued replies for the thread stay as
                // they are.
                ReplyResult.CannotReply -> state.copy(
                    threads = state.threads.map { if (it.id == item.threadId) it.copy(canReply = false) else it },
                    outbox = state.outbox.map { if (it.clientMsgId == clientMsgId) it.copy(failed = true) else it },
                )

                // Every queued reply for the thread is discarded along with it.
                ReplyResult.Gone -> state.copy(
                    threads = state.threads.filterNot { it.id == item.threadId },
                    outbox = state.outbox.filterNot { it.threadId == item.threadId },
                )

                ReplyResult.BadText -> state.copy(
                    outbox = state.outbox.map { if (it.clientMsgId == clientMsgId) it.copy(failed = true) else it },
                )

                is ReplyResult.RateLimited -> {
                    val nextAt = now + result.retryAfterS * 1000
                    state.copy(
                        outbox = state.outbox.map {
                            when {
                                // Attempts are counted but the reply is never marked failed here,
                                // however many times it is rate limited.
                                it.clientMsgId == clientMsgId -> it.copy(attempts = it.attempts + 1, nextAtMillis = nextAt)
                                // Everything else in the same thread waits as well.
                                it.threadId == item.threadId -> it.copy(nextAtMillis = maxOf(it.nextAtMillis, nextAt))
                                else -> it
                            }
                        },
                    )
                }

                is ReplyResult.RetryLater -> state.copy(
                    outbox = state.outbox.map {
                        if (it.clientMsgId != clientMsgId) {
                            it
                        } else {
                            val attempts = it.attempts + 1
                            it.copy(
                                attempts = attempts,
                                nextAtMillis = now + backoffMs(attempts),
                                // After 30 attempts or a week, give up — but keep the reply, so the
                                // user can retry it.
                                failed = attempts >= SupportInboxRules.REPLY_MAX_ATTEMPTS || now - it.createdAtMillis > SupportInboxRules.REPLY_MAX_AGE_MS,
                            )
                        }
                    },
                )
            }
        }
    }

    /** Put a failed reply back in play. Resets both the count and the retry time, or "Retry" on a
     *  reply that already has 29 attempts behind it would fail again instantly. */
    fun retryReply(clientMsgId: String) {
        update { state ->
            state.copy(outbox = state.outbox.map {
                if (it.clientMsgId == clientMsgId) {
                    // A nextAtMillis of 0 makes the reply due on the next dueReplies call.
                    it.copy(failed = false, attempts = 0, nextAtMillis = 0)
                } else {
                    it
                }
            })
        }
    }

    companion object {
        /** The bubble id given to the text seeded from the user's own report, until the server
         *  hands over its copy. */
        const val LOCAL_REPORT_ID = "local-report"

        private const val MAX_PENDING_KEYS = 20
        private const val JOB_SLACK_MS = 120_000L

        /** 30 seconds, doubling per attempt, capped at 30 minutes. */
        fun backoffMs(attempts: Int): Long = min(
            30_000L shl (attempts - 1).coerceIn(0, 6),
            1_800_000L,
        )

        /** An ISO-8601 instant in milliseconds, or null if it is missing or unparseable. */
        fun parseMillis(value: String?): Long? {
            val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Text that Instant.parse rejects yields null rather than an exception.
            return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
        }
    }
}
