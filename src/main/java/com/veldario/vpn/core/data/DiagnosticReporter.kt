package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.AppDiagnosticEntity
import com.veldario.vpn.core.telemetry.AppDiagnosticEvent
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.cache.AppDiagnosticDao
import com.veldario.vpn.core.cache.DeliveredCount
import com.veldario.vpn.core.cache.VeldarioDatabase
import com.veldario.vpn.core.network.ApiContract
import com.veldario.vpn.core.network.FrontFirst
import com.veldario.vpn.core.telemetry.AppDiagnosticEventFactory
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.telemetry.TelemetryGate
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString

/**
 * This is a field-for-field copy that must mirror toEvent. A field added to only one side is lost
 * on a round trip.
 */
internal fun AppDiagnosticEvent.toEntity(): AppDiagnosticEntity = AppDiagnosticEntity(
    schema = schema,
    installId = installId,
    eventType = eventType,
    severity = severity,
    message = message,
    detail = detail,
    connectionPhase = connectionPhase,
    appVersion = appVersion,
    appEnvironment = appEnvironment,
    androidSdk = androidSdk,
    deviceModel = deviceModel,
    networkType = networkType,
    count = count,
    occurredAtMillis = occurredAtMillis,
    lastOccurredAtMillis = lastOccurredAtMillis,
)

/**
 * This is the inverse of toEntity and must keep the same field set.
 */
internal fun AppDiagnosticEntity.toEvent(): AppDiagnosticEvent = AppDiagnosticEvent(
    schema = schema,
    installId = installId,
    eventType = eventType,
    severity = severity,
    message = message,
    detail = detail,
    connectionPhase = connectionPhase,
    appVersion = appVersion,
    appEnvironment = appEnvironment,
    androidSdk = androidSdk,
    deviceModel = deviceModel,
    networkType = networkType,
    count = count,
    occurredAtMillis = occurredAtMillis,
    lastOccurredAtMillis = lastOccurredAtMillis,
)

/**
 * Queues diagnostic events that are not crashes in a local table, coalesces repeats, and sends
 * them in batches to the telemetry endpoint. Emission is best-effort, dispatched off the caller's
 * thread, and can never throw into app logic.
 */
object DiagnosticReporter {
    private const val TAG = "VeldarioVpn"

    /** How many undelivered events may queue before the oldest is dropped (bounded offline). */
    private const val QUEUE_CAP = 500

    /** Max events per flush batch. */
    private const val FLUSH_BATCH = 200

    /**
     * A same `(event_type, message, detail)` inside this window bumps the queued row's occurrence
     * count instead of inserting, so a failure storm costs one queued row, not hundreds.
     */
    private const val COALESCE_WINDOW_MS = 5 * 60_000L

    /**
     * Minimum spacing between flushes unless a send has just failed and the error backoff below
     * has a longer delay. Keeps a crash loop at one batch per ~10s instead of one request per
     * diagnostic.
     */
    private const val MIN_FLUSH_INTERVAL_MS = 10_000L

    private const val FLUSH_BACKOFF_BASE_MS = 15_000L
    private const val FLUSH_BACKOFF_MAX_MS = 5 * 60_000L
    private const val MAX_BACKOFF_SHIFT = 5
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later emits and flushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null fields are left out of the body, and fields with default values are still written.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    @Volatile
    private var dao: AppDiagnosticDao? = null

    @Volatile
    private var appContext: Context? = null

    @Volatile private var installId: String = ""
    @Volatile private var endpoint: String = "https://app.service.example".trimEnd('/') + ApiContract.telemetryPath(AppBrand.current.appSlug, "/api/v0/app/diagnostics", "diagnostics")

    @Volatile
    var enabled: Boolean = true

    private val flushInFlight = AtomicBoolean(false)
    @Volatile private var nextEligibleFlushAtMillis: Long = 0L
    @Volatile private var consecutiveFlushFailures: Int = 0

    /** How many recently emitted events are kept in memory for reports. */
    private const val RECENT_CAP = 100

    private val recentEvents = ArrayDeque<AppDiagnosticEvent>(RECENT_CAP)

    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        // A dao from an earlier init is kept; if opening failed, it stays null and a later init
        // tries again.
        if (dao == null) {
            dao = runCatching { VeldarioDatabase.getInstance(app).appDiagnosticDao() }
                .onFailure { Log.w(TAG, "diagnostics dao unavailable: ${it.javaClass.simpleName}") }
                .getOrNull()
        }
        // Warms the install id off the caller's thread so the first emit usually finds it cached.
        scope.launch { runCatching { resolveInstallId(app) } }
    }

    /** Record one failure for reporting. Non-blocking, never throws. Requires [init]. */
    @Suppress("LongParameterList")
    fun emit(
        eventType: String,
        severity: String = "error",
        message: String? = null,
        detail: String? = null,
    ) {
        // Every diagnostic is also offered to ProblemSignals; failures there are ignored.
        runCatching { ProblemSignals.onDiagnostic(eventType, message, detail) }

        // ProblemSignals is notified even when reporting is disabled or init has not run.
        if (!enabled) return
        val target = dao ?: return
        val app = appContext
        // Phase, network and time are captured on the caller's thread, so they describe the moment
        // of emit rather than when the coroutine runs.
        val connectionPhase = currentConnectionPhase()
        val networkType = currentNetworkType()
        val now = System.currentTimeMillis()
        scope.launch {
            try {
                val id = if (app != null) resolveInstallId(app) else installId
                val event = AppDiagnosticEventFactory.of(
                    eventType = eventType,
                    severity = severity,
                    installId = id,
                    appVersion = ApiContract.TELEMETRY_APP_VERSION,
                    appEnvironment = "prod",
                    androidSdk = 0,
                    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                    occurredAtMillis = now,
                    message = message,
                    detail = detail,
                    connectionPhase = connectionPhase,
                    networkType = networkType,
                )
                rememberRecent(event)
                enqueueInto(target, event, COALESCE_WINDOW_MS, QUEUE_CAP, now)
            } catch (t: Throwable) {
                Log.w(TAG, "diagnostics record failed: ${t.javaClass.simpleName}")
            }
        }
    }

    /**
     * Record one event synchronously. Returns only after the event has been written to the
     * queue. Honors the same gates as [emit] and never throws.
     */
    fun enqueueBlocking(
        eventType: String,
        severity: String,
        message: String? = null,
        detail: String? = null,
        connectionPhase: String? = null,
    ) {
        if (!enabled) return
        val target = dao ?: return
        val app = appContext
        val now = System.currentTimeMillis()
        runCatching {
            // Blocks the calling thread until the row is written and trimmed.
            runBlocking(Dispatchers.IO) {
                val id = if (app != null) resolveInstallId(app) else installId
                val event = AppDiagnosticEventFactory.of(
                    eventType = eventType,
                    severity = severity,
                    installId = id,
                    appVersion = ApiContract.TELEMETRY_APP_VERSION,
                    appEnvironment = "prod",
                    androidSdk = 0,
                    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                    occurredAtMillis = now,
                    message = message,
                    detail = detail,
                    connectionPhase = connectionPhase ?: currentConnectionPhase(),
                    networkType = currentNetworkType(),
                )
                rememberRecent(event)
                // Inserted directly, without coalescing.
                target.insert(event.toEntity())
                target.trimToNewest(QUEUE_CAP)
            }
        }.onFailure { Log.w(TAG, "diagnostics blocking record failed: ${it.javaClass.simpleName}") }
    }

    /** Best-effort, fire-and-forget. Safe to call very often; overlapping calls no-op. */
    fun flush() {
        if (!enabled) return
        val target = dao ?: return
        // Throttled calls return before touching the in-flight flag, so they cost only a clock
        // read.
        if (System.currentTimeMillis() < nextEligibleFlushAtMillis) return
        // Only one flush runs at a time; flushBatch clears this flag in its finally block, so
        // every launched flush must reach that block or flushing stops for good.
        if (!flushInFlight.compareAndSet(false, true)) return
        scope.launch { flushBatch(target) }
    }

    private fun rememberRecent(event: AppDiagnosticEvent) {
        synchronized(recentEvents) {
            // Drops the oldest, so the deque holds at most RECENT_CAP events.
            if (recentEvents.size >= RECENT_CAP) recentEvents.removeFirst()
            recentEvents.addLast(event)
        }
    }

    /**
     * Recent events from memory and the queue, de-duplicated, ordered oldest first and limited
     * to the newest [limit].
     */
    suspend fun recentForReport(limit: Int = RECENT_CAP): List<AppDiagnosticEvent> {
        // Copied under the lock so the database read below runs without holding it.
        val mine = synchronized(recentEvents) { recentEvents.toList() }
        val queued = runCatching { dao?.pending(limit)?.map { it.toEvent() } }.getOrNull() ?: emptyList()
        // distinctBy keeps the first match, so a queued row wins over its in-memory copy; the key
        // ignores detail.
        return (queued + mine)
            .distinctBy { Triple(it.eventType, it.message, it.occurredAtMillis) }
            .sortedBy { it.occurredAtMillis }
            .takeLast(limit)
    }

    internal suspend fun enqueueInto(
        dao: AppDiagnosticDao,
        event: AppDiagnosticEvent,
        windowMs: Long,
        queueCap: Int,
        nowMillis: Long,
    ) {
        // Only rows newer than nowMillis - windowMs can absorb this event; for example, with a 5
        // min window at now = 600000, the cutoff is 300000.
        val existing = dao.findCoalescible(event.eventType, event.message, event.detail, nowMillis - windowMs)
        if (existing != null) {
            dao.bumpCount(existing.id, nowMillis)
        } else {
            dao.insert(event.toEntity())
        }
        // Trimming after every write keeps the queue at no more than queueCap rows after each
        // enqueue.
        dao.trimToNewest(queueCap)
    }

    internal fun encodeBatch(events: List<AppDiagnosticEvent>): String =
        json.encodeToString(DiagnosticBatchRequest(events = events))

    @Suppress("TooGenericExceptionCaught")
    private suspend fun postBatch(events: List<AppDiagnosticEvent>): Boolean = withContext(Dispatchers.IO) {
        // A refusal from the gate counts as a failed send, so it also raises the backoff and
        // leaves rows queued.
        if (!TelemetryGate.allows(endpoint)) return@withContext false
        val body = encodeBatch(events)
        val answer = FrontFirst.postJson(endpoint, body, connectTimeoutMs = 8000, readTimeoutMs = 8000)
        // Any non-2xx answer leaves the batch unacked, and it is retried on a later flush.
        answer.code in 200..299
    }

    private suspend fun resolveInstallId(context: Context): String {
        val cached = installId
        if (cached.isNotBlank()) return cached

        val resolved = runCatching { DataStoreLocalAppPreferences(context).ensureInstallId() }
            .getOrDefault("")
        // A blank result is not cached, so each later call tries resolving it again.
        if (resolved.isNotBlank()) installId = resolved
        return resolved
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun flushBatch(target: AppDiagnosticDao) {
        var failed = false
        try {
            val batch = target.pending(FLUSH_BATCH)
            if (batch.isNotEmpty()) {
                val delivered = postBatch(batch.map { it.toEvent() })
                if (delivered) {
                    // Each row is acked with the count it had when it was read.
                    target.ackDelivered(
                        batch.map { DeliveredCount(it.id, it.count) },
                    )
                } else {
                    failed = true
                }
                // Trimming runs on failure too, so rows queued during an outage still stay within
                // QUEUE_CAP.
                target.trimToNewest(QUEUE_CAP)
            }
        } catch (t: Throwable) {
            failed = true
            Log.w(TAG, "diagnostics flush failed: ${t.javaClass.simpleName}")
        } finally {
            // Back off after a failed send so an unreachable collector is not re-hit every 10s for
            // the whole outage. 15s/30s/60s/120s/240s, then 300s (cap); reset on the next success.
            consecutiveFlushFailures = if (failed) consecutiveFlushFailures + 1 else 0
            // Shift is capped at 5, so 15000 shl 5 = 480000 at most, which keeps the shift far
            // from overflow and is then clipped to the 300000 cap.
            val backoffMs = if (consecutiveFlushFailures > 0) {
                val shift = (consecutiveFlushFailures - 1).coerceAtMost(MAX_BACKOFF_SHIFT)
                minOf(FLUSH_BACKOFF_MAX_MS, FLUSH_BACKOFF_BASE_MS shl shift)
            } else {
                MIN_FLUSH_INTERVAL_MS
            }
            nextEligibleFlushAtMillis = System.currentTimeMillis() + backoffMs
            flushInFlight.set(false)
        }
    }

    /** The tunnel phase at the moment of the event, or null if the status store is unavailable. */
    private fun currentConnectionPhase(): String? =
        runCatching { VeldarioVpnStatusStore.snapshot().phase.name }.getOrNull()

    private fun currentNetworkType(): String? = NetworkInfo.networkType()

    @Serializable
    private data class DiagnosticBatchRequest(val events: List<AppDiagnosticEvent>)
}
