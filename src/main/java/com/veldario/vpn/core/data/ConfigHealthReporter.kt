/*
 * Queues per-route health events (probes, latency, throughput and upload samples, tunnel checks)
 * in a local database and uploads them in batches. init must open the DAO first; until then, or
 * while enabled is false, record and flush do nothing. record inserts on an IO coroutine and
 * bounds the queue at 500 rows. flush sends up to 200 pending rows and deletes them only after a
 * 2xx reply. Failures arm a single retry timer whose delay doubles. The read methods call init
 * themselves and return empty results on any error.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.ConfigHealthEntity
import com.veldario.vpn.core.telemetry.ConfigHealthEvent
import com.veldario.vpn.core.telemetry.RouteKeys
import com.veldario.vpn.core.cache.ConfigHealthDao
import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.cache.VeldarioDatabase
import com.veldario.vpn.core.network.ApiContract
import com.veldario.vpn.core.network.FrontFirst
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.TelemetryGate
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Transport is stored combined with routeExtra through RouteKeys.storedTransport, and toEvent
 * reads it back through plainTransport without passing any routeExtra.
 */
internal fun ConfigHealthEvent.toEntity(): ConfigHealthEntity = ConfigHealthEntity(
    configKey = configKey,
    host = host,
    port = port,
    protocol = protocol,
    transport = RouteKeys.storedTransport(transport, routeExtra),
    remark = remark,
    event = event,
    reason = reason,
    latencyMs = latencyMs,
    networkType = networkType,
    appVersion = appVersion,
    occurredAtMillis = occurredAtMillis,
)

internal fun ConfigHealthEntity.toEvent(): ConfigHealthEvent = ConfigHealthEvent(
    configKey = configKey,
    host = host,
    port = port,
    protocol = protocol,
    transport = RouteKeys.plainTransport(transport),
    remark = remark,
    event = event,
    reason = reason,
    latencyMs = latencyMs,
    networkType = networkType,
    appVersion = appVersion,
    occurredAtMillis = occurredAtMillis,
)

internal object ConfigHealthReporter {
    private const val TAG = "VeldarioVpn"
    private const val QUEUE_CAP = 500
    private const val FLUSH_BATCH = 200
    // 15 minutes, that is 900,000 ms, measured back from the current time when route statistics
    // are read.
    private const val RECENT_THROUGHPUT_WINDOW_MS = 15 * 60_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // encodeDefaults makes fields left at their default values appear in the uploaded JSON.
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    @Volatile private var dao: ConfigHealthDao? = null
    @Volatile private var appVersion: String = ApiContract.TELEMETRY_APP_VERSION
    @Volatile internal var endpoint: String = "https://app.vpnvendor.example"
        .trimEnd('/') + ApiContract.telemetryPath(
            appSlug = com.veldario.vpn.brand.AppBrand.current.appSlug,
            legacyPath = "/api/v0/config-health",
            scopedLeaf = "config-health",
        )

    @Volatile private var appContext: Context? = null
    @Volatile var enabled: Boolean = true

    // Set while an upload coroutine runs; a flush call arriving meanwhile is dropped, not queued.
    private val flushing = AtomicBoolean(false)
    // Guards against arming more than one retry timer at a time.
    private val retryScheduled = AtomicBoolean(false)
    // Delays run 30 s, 60 s, 120 s, 240 s, 480 s, then stay at 600 s, and return to 30 s after a
    // successful upload.
    @Volatile internal var retryDelayMs: Long = RETRY_MIN_MS
    private const val RETRY_MIN_MS = 30_000L
    private const val RETRY_MAX_MS = 10 * 60_000L

    // 여러 번 불러도 지장 없음: DAO 는 처음 한 번만 연다 (applicationContext 로 변환).
    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        if (dao == null) {
            try {
                dao = VeldarioDatabase.getInstance(app).configHealthDao()
            } catch (t: Throwable) {
                // DAO 를 못 열면 기록은 꺼진 상태로 남는다.
                Log.w(TAG, "config-health dao unavailable: ${t.javaClass.simpleName}")
            }
        }
    }

    fun record(
        identity: ConfigIdentity,
        event: String,
        nowMillis: Long,
        reason: String? = null,
        latencyMs: Long? = null,
        networkType: String? = null,
    ) {
        if (!enabled) return
        // With no DAO the event is dropped rather than kept in memory.
        val localDao = dao ?: return
        val evt = ConfigHealthEvent.of(
            identity = identity,
            event = event,
            appVersion = appVersion,
            occurredAtMillis = nowMillis,
            reason = reason,
            latencyMs = latencyMs,
            networkType = networkType ?: networkLabel(),
        )
        // The insert runs asynchronously, so record returns before the row exists, and
        // trimToNewest is passed QUEUE_CAP after every insert.
        scope.launch {
            try {
                localDao.insert(evt.toEntity())
                localDao.trimToNewest(QUEUE_CAP)
            } catch (t: Throwable) {
                Log.w(TAG, "config-health record failed: ${t.javaClass.simpleName}")
            }
        }
    }

    // kbps 값은 latencyMs 필드에 실어 기록한다.
    fun recordThroughput(identity: ConfigIdentity, kbps: Long, nowMillis: Long) {
        // Zero and negative samples are not recorded; the same rule applies to upload, latency and
        // edge-ping samples.
        if (kbps <= 0) return
        record(
            identity = identity,
            event = "throughput_sample",
            nowMillis = nowMillis,
            latencyMs = kbps,
        )
    }

    fun recordTunnelVerified(identity: ConfigIdentity, nowMillis: Long) {
        record(
            identity = identity,
            event = "tun_verified",
            nowMillis = nowMillis,
        )
    }

    // 업로드 kbps 값도 latencyMs 필드에 실어 기록한다.
    fun recordUpload(identity: ConfigIdentity, kbps: Long, nowMillis: Long) {
        if (kbps <= 0) return
        record(
            identity = identity,
            event = "upload_sample",
            nowMillis = nowMillis,
            latencyMs = kbps,
        )
    }

    fun recordProbe(identity: ConfigIdentity, reachable: Boolean, nowMillis: Long) {
        val event = if (reachable) "probe_ok" else "probe_fail"
        record(identity = identity, event = event, nowMillis = nowMillis)
    }

    fun recordProbeUnverified(identity: ConfigIdentity, nowMillis: Long) {
        record(identity = identity, event = "probe_unverified", nowMillis = nowMillis)
    }

    fun recordLatency(identity: ConfigIdentity, latencyMs: Long, nowMillis: Long) {
        if (latencyMs <= 0) return
        record(
            identity = identity,
            event = "latency_sample",
            nowMillis = nowMillis,
            latencyMs = latencyMs,
        )
    }

    fun recordEdgePing(identity: ConfigIdentity, edgeMs: Long, nowMillis: Long) {
        if (edgeMs <= 0) return
        record(
            identity = identity,
            event = "edge_ping",
            nowMillis = nowMillis,
            latencyMs = edgeMs,
        )
    }

    // 현재 네트워크 종류의 라우트별 통계. 실패하면 빈 맵.
    suspend fun routeStats(context: Context): Map<String, ConfigHealthStat> {
        init(context)
        val localDao = dao ?: return emptyMap()
        val recentWindowStart = System.currentTimeMillis() - RECENT_THROUGHPUT_WINDOW_MS
        return try {
            // A null network type in routeStatsAllNetworks asks for all networks. If two rows
            // share a routeKey, associateBy keeps the later one.
            localDao.statsByRoute(currentNetworkType(), recentWindowStart).associateBy { it.routeKey }
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    // 네트워크 종류 구분 없이 모은 라우트별 통계. 실패하면 빈 맵.
    suspend fun routeStatsAllNetworks(context: Context): Map<String, ConfigHealthStat> {
        init(context)
        val localDao = dao ?: return emptyMap()
        val recentWindowStart = System.currentTimeMillis() - RECENT_THROUGHPUT_WINDOW_MS
        return try {
            localDao.statsByRoute(null, recentWindowStart).associateBy { it.routeKey }
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    // 큐에 쌓인 최근 이벤트 최대 limit 개. 실패하면 빈 목록.
    suspend fun recentEvents(context: Context, limit: Int = 25): List<ConfigHealthEntity> {
        init(context)
        val localDao = dao ?: return emptyList()
        return try {
            localDao.recent(limit)
        } catch (e: Throwable) {
            emptyList()
        }
    }

    // 큐에서 한 배치를 전송한다. 실패하면 지연을 두 배로 늘려 가며 재시도를 예약.
    fun flush() {
        if (!enabled) return
        val localDao = dao ?: return
        // getAndSet returns the previous value, so only the caller that flips false to true goes
        // on.
        if (flushing.getAndSet(true)) return
        scope.launch {
            var transientFailure = false
            try {
                val batch = localDao.pending(FLUSH_BATCH)
                if (batch.isNotEmpty()) {
                    val events = batch.map { it.toEvent() }
                    val ok = postBatch(events)
                    if (ok) {
                        // Only the ids sent are deleted, so rows inserted during the upload stay
                        // queued for the next flush.
                        localDao.deleteByIds(batch.map { it.id })
                        retryDelayMs = RETRY_MIN_MS
                    } else {
                        // 전송 실패한 배치는 큐에 남겨 두고 재시도한다.
                        transientFailure = true
                    }
                }
            } catch (t: Throwable) {
                transientFailure = true
                Log.w(TAG, "config-health flush failed: ${t.javaClass.simpleName}")
            } finally {
                // Cleared before the retry decision, so a retry's own flush call is not rejected
                // as overlapping.
                flushing.set(false)
            }
            if (transientFailure && !retryScheduled.getAndSet(true)) {
                // The current delay is used and the stored one doubled. For example, the first
                // failure waits 30 s and leaves 60 s for the next.
                val delayMs = retryDelayMs
                retryDelayMs = (delayMs * 2).coerceAtMost(RETRY_MAX_MS)
                scope.launch {
                    delay(delayMs)
                    // Cleared before calling flush, so another failure can arm the next retry.
                    retryScheduled.set(false)
                    flush()
                }
            }
        }
    }

    private suspend fun postBatch(events: List<ConfigHealthEvent>): Boolean = withContext(Dispatchers.IO) {
        // A refusal by TelemetryGate counts as a failed upload, so the batch stays queued and the
        // backed-off retry applies.
        if (!TelemetryGate.allows(endpoint)) return@withContext false
        val body = json.encodeToString(ConfigHealthBatchRequest.serializer(), ConfigHealthBatchRequest(events))
        val result = FrontFirst.postJson(
            endpoint = endpoint,
            body = body,
            connectTimeoutMs = 8000,
            readTimeoutMs = 8000,
        )
        // Any status outside 200 to 299 leaves the batch queued.
        result.code in 200..299
    }

    // If telemetryLabel throws, the plain network type is used instead.
    fun networkLabel(): String = try { com.veldario.vpn.platform.NetworkInfo.telemetryLabel() } catch (e: Throwable) { currentNetworkType() }

    private fun currentNetworkType(): String =
        com.veldario.vpn.platform.NetworkInfo.networkType()

    @Serializable
    private data class ConfigHealthBatchRequest(
        val events: List<ConfigHealthEvent>,
    )
}
