package lanledor

import com.veldario.vpn.core.engine.EngineClient
import com.veldario.vpn.core.engine.EngineRuntime
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Lanledor — Engine-Bridge.
 *
 * Spricht den Engine-Service über [EngineClient] per JSON-RPC an.
 *
 * **Fehler-Semantik:** Übertragungsfehler propagieren als Exceptions;
 * fehlende Felder in der Antwort werden als Sentinel-Werte zurückgegeben
 * (-1, `null`).
 */
object Lanledor {

    /** Client des Runtime-Singletons. */
    private val client: EngineClient get() = EngineRuntime.client

    /**
     * Erzeugt eine neue Core-Instanz im Engine-Service und verknüpft sie
     * mit dem Callback-Handler.
     *
     * Blockiert, bis die Engine `newCore` beantwortet hat.
     */
    fun newCoreController(handler: CoreCallbackHandler): CoreController {
        // A result that is not a JSON object throws here instead of giving a sentinel.
        val res = client.call("newCore").jsonObject
        // A missing or JSON-null coreId fails with IllegalStateException, so no controller exists
        // without an id.
        val coreId = res["coreId"]?.jsonPrimitive?.contentOrNull
            ?: error("engine returned no coreId")
        return CoreController(coreId, handler)
    }

    /** No-op; die Signatur bleibt für bestehende Aufrufer erhalten. */
    @Suppress("UNUSED_PARAMETER")
    fun initCoreEnv(envPath: String, key: String) { }

    /**
     * Misst die Latenz über einen Outbound zu einer URL.
     *
     * @param config JSON-encoded Outbound-Config.
     * @param url HTTP/HTTPS-URL, die über den Outbound als Latenz-Probe
     *   geschickt wird.
     * @return Latenz in Millisekunden oder `-1`, wenn die Engine keine
     *   Latenz liefert.
     */
    fun measureOutboundDelay(config: String, url: String): Long =
        measureOutboundDelay(config, url, DEFAULT_MEASURE_TIMEOUT_MS)

    /** Default-Timeout für [measureOutboundDelay]. */
    const val DEFAULT_MEASURE_TIMEOUT_MS: Long = 12_000

    /**
     * Variante mit explizitem Timeout.
     *
     * [timeoutMs] wird direkt an die Engine geschickt. Das RPC-Timeout auf
     * der App-Seite ist die Engine-seitige Deadline plus [CALL_GRACE_MS],
     * damit der Aufruf nicht vor der Antwort der Engine abbricht.
     */
    fun measureOutboundDelay(config: String, url: String, timeoutMs: Long): Long {
        val params = buildJsonObject {
            put("config", JsonPrimitive(config))
            put("url", JsonPrimitive(url))
            put("timeoutMs", JsonPrimitive(timeoutMs))
        }
        // The app waits longer than the engine so the engine's own timeout answer still arrives,
        // e.g. 12000 ms engine-side gives a 15000 ms call.
        val res = client.call(
            "measureOutboundDelay",
            params,
            timeoutMs + CALL_GRACE_MS,
        ).jsonObject
        // A missing, null or non-integer delayMs becomes -1, the same sentinel the callers check
        // for.
        return res["delayMs"]?.jsonPrimitive?.longOrNull ?: -1L
    }

    /** Gibt den Engine-Versions-String zurück. Ist die Engine nicht
     *  erreichbar, kommt eine Fehler-Zeile zurück statt einer Exception. */
    fun checkVersionX(): String = try {
        // Catching Throwable means any failure, including errors, yields the fixed text and never
        // propagates.
        val hello = EngineRuntime.hello()
        "Engine ${hello.engineVersion}, ${hello.xrayVersion}"
    } catch (e: Throwable) {
        "engine unavailable"
    }

    /**
     * TCP-Reachability-Probe über den Engine-Service.
     *
     * Mit [tlsServerName] wird zusätzlich ein TLS-Handshake angefragt.
     * Fehlende Zeitwerte in der Antwort werden zu `-1`.
     */
    fun probeTcp(
        host: String,
        port: Int,
        timeoutMs: Long,
        tlsServerName: String? = null,
    ): TcpProbeResult {
        val params = buildJsonObject {
            put("host", JsonPrimitive(host))
            put("port", JsonPrimitive(port))
            put("timeoutMs", JsonPrimitive(timeoutMs))
            // With no server name the key is left out entirely rather than sent as null.
            if (tlsServerName != null) put("tlsServerName", JsonPrimitive(tlsServerName))
        }
        // Engine-seitig kann TCP+TLS-Handshake jeweils bis [timeoutMs] dauern,
        // App-seitig dann 2× + Grace.
        val res = client.call(
            "probeTcp",
            params,
            timeoutMs * 2 + CALL_GRACE_MS,
        ).jsonObject
        // Both a JSON boolean true and the string "true" count as success; a missing field, JSON
        // null or any other value gives false.
        val ok = res["ok"]?.jsonPrimitive?.contentOrNull == "true"
        return TcpProbeResult(
            ok = ok,
            connectMs = res["connectMs"]?.jsonPrimitive?.longOrNull ?: -1L,
            tlsMs = res["tlsMs"]?.jsonPrimitive?.longOrNull ?: -1L,
            error = res["error"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Grace-Puffer für den JSON-RPC-Roundtrip auf App-Seite zusätzlich
     *  zum an die Engine übergebenen Timeout. */
    private const val CALL_GRACE_MS: Long = 3_000
}
