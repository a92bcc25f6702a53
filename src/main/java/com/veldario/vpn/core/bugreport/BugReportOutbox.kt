package com.veldario.vpn.core.bugreport

import com.veldario.vpn.core.supportinbox.SupportInbox
import com.veldario.vpn.platform.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/**
 * Sends bug reports through [transport] and keeps the ones that could not go out yet in a
 * small on-disk queue ([file]), retried later by [drain]. A queued report that is delivered
 * later is announced on [lateDeliveries]. [threadHook] keys each report for the support
 * inbox (`reply_key`) and receives every outcome.
 */
class BugReportOutbox(
    private val file: File,
    private val transport: BugReportTransport,
    private val threadHook: ReportThreadHook? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _lateDeliveries = MutableSharedFlow<LateDelivery>(extraBufferCapacity = 16)
    val lateDeliveries: SharedFlow<LateDelivery> = _lateDeliveries.asSharedFlow()

    /** Sends [body] now; a retryable failure queues it. */
    suspend fun submit(body: BugReportBody): SubmitResult {
        val keyed = withReplyKey(body)
        return when (val outcome = deliver(keyed)) {
            is BugReportOutcome.Delivered ->
                SubmitResult.Sent(keyed.reportId, outcome.ticketRef, outcome.botLink, outcome.threadId)
            is BugReportOutcome.Rejected -> SubmitResult.Failed(outcome.code)
            is BugReportOutcome.Retry -> {
                enqueue(QueuedReport(keyed.reportId, clock(), 1, nextAt(outcome, 1), keyed))
                SubmitResult.Queued(keyed.reportId, outcome.rateLimited)
            }
        }
    }

    /** An automatic report: marked `auto` and sent like any other. */
    suspend fun submitAuto(body: BugReportBody): SubmitResult = submit(body.copy(auto = true))

    fun hasPending(): Boolean = read().isNotEmpty()

    /**
     * Retries the queued reports whose time has come ([force]: all of them). Returns how many
     * left the queue.
     */
    suspend fun drain(force: Boolean = false): Int = lock.withLock {
        val now = clock()
        var done = 0
        val kept = mutableListOf<QueuedReport>()
        for (entry in read()) {
            if (now - entry.createdAt > MAX_AGE_MS) { done++; continue }
            if (!force && entry.nextAt > now) { kept += entry; continue }
            when (val outcome = deliver(entry.body)) {
                is BugReportOutcome.Delivered -> {
                    done++
                    _lateDeliveries.tryEmit(
                        LateDelivery(entry.id, outcome.ticketRef, outcome.botLink, outcome.threadId),
                    )
                }
                is BugReportOutcome.Rejected -> done++
                is BugReportOutcome.Retry ->
                    kept += entry.copy(attempts = entry.attempts + 1, nextAt = nextAt(outcome, entry.attempts + 1))
            }
        }
        write(kept)
        done
    }

    /** Retries everything queued, in the background. */
    fun flush() {
        scope.launch { runCatching { drain(true) } }
    }

    private suspend fun deliver(body: BugReportBody): BugReportOutcome {
        val outcome = transport.deliver(body)
        runCatching { threadHook?.onOutcome(body.reportId, outcome, body.message) }
        return outcome
    }

    private fun withReplyKey(body: BugReportBody): BugReportBody {
        if (body.replyKey != null) return body
        val key = runCatching { threadHook?.keyFor(body.reportId, body.category) }.getOrNull()
        return if (key == null) body else body.copy(replyKey = key)
    }

    private fun nextAt(outcome: BugReportOutcome.Retry, attempts: Int): Long =
        clock() + (outcome.afterMillis ?: (BASE_BACKOFF_MS shl (attempts - 1).coerceIn(0, 6)))

    private suspend fun enqueue(entry: QueuedReport) {
        lock.withLock { write((read().filter { it.id != entry.id } + entry).takeLast(MAX_QUEUED)) }
    }

    private fun read(): List<QueuedReport> = synchronized(file) {
        if (!file.isFile) return emptyList()
        runCatching { bugReportJson.decodeFromString(queueSerializer, file.readText(Charsets.UTF_8)) }
            .getOrDefault(emptyList())
    }

    private fun write(entries: List<QueuedReport>) {
        synchronized(file) {
            if (entries.isEmpty()) {
                file.delete()
            } else {
                file.parentFile?.mkdirs()
                file.writeText(bugReportJson.encodeToString(queueSerializer, entries), Charsets.UTF_8)
            }
        }
    }

    companion object {
        private const val MAX_QUEUED = 20
        private const val MAX_AGE_MS = 7 * 24 * 60 * 60_000L
        private const val BASE_BACKOFF_MS = 60_000L
        private const val DRAIN_TICK_MS = 5 * 60_000L
        private val queueSerializer = ListSerializer(QueuedReport.serializer())

        @Volatile private var shared: BugReportOutbox? = null
        private var drainJob: Job? = null

        /** The process-wide outbox, queued under the app's files dir and keyed by the support inbox. */
        fun shared(context: Context, tokenProvider: () -> String?): BugReportOutbox =
            shared ?: synchronized(this) {
                shared ?: BugReportOutbox(
                    file = File(context.applicationContext.filesDir, "bug-report-outbox.json"),
                    transport = BugReportTransport(tokenProvider = tokenProvider),
                    threadHook = SupportInbox.reportHook(context.applicationContext),
                ).also { shared = it }
            }

        /** Retries [outbox]'s queue every few minutes for the life of the process; started once. */
        fun startBackgroundDrain(outbox: BugReportOutbox) {
            synchronized(this) {
                if (drainJob?.isActive == true) return
                drainJob = outbox.scope.launch {
                    while (isActive) {
                        if (outbox.hasPending()) runCatching { outbox.drain(false) }
                        delay(DRAIN_TICK_MS)
                    }
                }
            }
        }
    }
}
