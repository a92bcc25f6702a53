package com.veldario.vpn.core.data

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.config.BenchmarkTarget
import com.veldario.vpn.core.config.ConfigBenchmark
import com.veldario.vpn.core.network.ApiContract
import com.veldario.vpn.core.network.FrontFirst
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.telemetry.TelemetryGate
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.NetworkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reports config speed-test results to the telemetry endpoint.
 * Each sample identifies its config by host + port + configKey, together with the measured
 * latency / throughput / reachability, the network type and the app version.
 * The subscription URL/token is not part of a sample; the remark is redacted before sending.
 */
object SpeedSampleReporter {

    /**
     * encodeDefaults writes fields still at their default values into the JSON, and
     * ignoreUnknownKeys lets extra keys through when decoding.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // Ceiling on one batch: only the FIRST 400 samples in run order are kept (``buildSamples`` takes the head).
    private const val MAX_SAMPLES = 400

    /** Builds the samples for one benchmark run and posts them as a single batch; nothing is sent when empty. */
    suspend fun reportRun(
        context: Context,
        results: List<ConfigBenchmark>,
        targets: List<BenchmarkTarget>,
    ) {
        // The clock is read once per run, so every sample in a batch shares the same reportedAtMs.
        val samples = buildSamples(
            results = results,
            targets = targets,
            networkType = currentNetworkType(context.applicationContext),
            appVersion = ApiContract.TELEMETRY_APP_VERSION,
            nowMillis = System.currentTimeMillis(),
        )
        // An empty batch returns before the telemetry gate is checked or anything is encoded.
        if (samples.isEmpty()) return
        // Best-effort: the delivery result is ignored.
        postBatch(samples)
    }

    /**
     * Pure assembly: turn benchmarked configs + their targets into the upload batch. Results whose
     * target has no config identity are skipped. Every remaining config in the run is sent, in run
     * order, up to the [MAX_SAMPLES] ceiling.
     */
    internal fun buildSamples(
        results: List<ConfigBenchmark>,
        targets: List<BenchmarkTarget>,
        networkType: String,
        appVersion: String,
        nowMillis: Long,
    ): List<SpeedSample> {
        // With duplicate subscriptionIds, associateBy keeps the last target. A result with no
        // matching target is dropped.
        val byId = targets.associateBy { it.subscriptionId }
        val samples = results.mapNotNull { result ->
            val identity = byId[result.subscriptionId]?.identity ?: return@mapNotNull null
            // The remark is redacted before it is cut to 80 characters, so redaction sees the full
            // text. A locationCode that is blank after its 16-character cut becomes null.
            SpeedSample(
                configKey = identity.configKey,
                host = identity.host,
                port = identity.port,
                protocol = identity.protocol,
                transport = identity.transport,
                remark = VeldarioRedactor.redact(identity.remark).take(80),
                locationCode = result.locationCode.take(16).ifBlank { null },
                latencyMs = result.latencyMs,
                downloadKbps = result.downloadKbps,
                uploadKbps = result.uploadKbps,
                reachable = result.reachable,
                networkType = networkType,
                appVersion = appVersion,
                occurredAt = nowMillis,
            )
        }
        // Safety ceiling only: the head of run order is kept, so the trim is deterministic.
        return samples.take(MAX_SAMPLES)
    }

    /**
     * The exact JSON a batch posts (``{"samples":[...]}``).
     */
    internal fun encodeBatch(samples: List<SpeedSample>): String =
        json.encodeToString(SpeedBatchRequest.serializer(), SpeedBatchRequest(samples))

    private suspend fun postBatch(samples: List<SpeedSample>): Boolean = withContext(Dispatchers.IO) {
        // trimEnd('/') stops a double slash when the path also starts with '/'.
        val endpoint = "https://app.vpnbrand.example".trimEnd('/') +
            ApiContract.telemetryPath(AppBrand.current.appSlug, "/api/v0/app/config-speed", "config-speed")
        // The gate is checked before the body is encoded, so a refused endpoint costs no
        // serialization.
        if (!TelemetryGate.allows(endpoint)) return@withContext false  // telemetry not allowed → nothing is sent
        val body = json.encodeToString(SpeedBatchRequest.serializer(), SpeedBatchRequest(samples))
        val delivery = FrontFirst.postJson(endpoint = endpoint, body = body, connectTimeoutMs = 8000, readTimeoutMs = 8000)
        // Returns true only for a 2xx status. reportRun ignores the result, and no retry happens.
        delivery.code in 200..299
    }

    /** The current network type label. */
    private fun currentNetworkType(context: Context): String = NetworkInfo.networkType()
}
