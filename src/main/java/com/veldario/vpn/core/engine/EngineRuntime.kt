/*
 * Holds one shared EngineClient and sends a few named JSON requests through it: hello,
 * networkStatus, killSwitch and logs. The JSON replies become typed values, and missing fields
 * fall back to defaults instead of failing. Each method reads client again, so after install all
 * later calls go to the new client. The string and bool helpers at the end read optional fields
 * for these parsers.
 */
package com.veldario.vpn.core.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Process-wide engine access through a single shared [EngineClient].
 */
object EngineRuntime {

    /**
     * Volatile lets the unlocked first read in client see a client that another thread has already
     * published.
     */
    @Volatile
    private var current: EngineClient? = null

    /** The process-wide client, created on first use. */
    val client: EngineClient
        get() = current ?: synchronized(this) {
            // The second check inside the lock stops two threads that race on first use from each
            // creating a client.
            current ?: EngineClient().also { current = it }
        }

    /** Replaces the process-wide client. */
    fun install(client: EngineClient) {
        // This write skips the lock, so a concurrent first use of client can still replace it with
        // a new client.
        current = client
    }

    /** Sends `hello` and parses the engine's versions, cores and kill-switch state. */
    fun hello(): EngineHello {
        val r = client.call(
            "hello",
            buildJsonObject {
                put("client", JsonPrimitive("veldario-desktop"))
                put("clientVersion", JsonPrimitive("3.0.2"))
            },
            timeoutMs = 5_000,
        ).jsonObject
        return EngineHello(
            engineVersion = r.string("engineVersion").orEmpty(),
            xrayVersion = r.string("xrayVersion").orEmpty(),
            protocol = r["protocol"]?.jsonPrimitive?.intOrNull ?: 0,
            cores = ((r["cores"] as? JsonArray) ?: emptyList()).mapNotNull { element ->
                val core = element as? JsonObject ?: return@mapNotNull null
                EngineCoreInfo(
                    coreId = core.string("coreId") ?: return@mapNotNull null,
                    running = core.bool("running"),
                    tun = core.bool("tun"),
                    startedAtMs = core["startedAtMs"]?.jsonPrimitive?.longOrNull ?: 0L,
                    own = core["own"]?.jsonPrimitive?.booleanOrNull ?: true,
                )
            },
            killSwitchHold = r.bool("killSwitchHold"),
        )
    }

    /** Current network status as reported by the engine. */
    fun networkStatus(): EngineNetwork =
        EngineNetwork.from(client.call("networkStatus", timeoutMs = 5_000).jsonObject)

    /**
     * Arms (`hold`) or drops (`release`) the engine-side kill switch.
     * [allowLan] is passed to the engine as `allowLan`.
     */
    fun killSwitch(hold: Boolean, allowLan: Boolean = true) {
        client.call(
            "killSwitch",
            buildJsonObject {
                put("mode", JsonPrimitive(if (hold) "hold" else "release"))
                put("allowLan", JsonPrimitive(allowLan))
            },
            timeoutMs = 10_000,
        )
    }

    /** Last engine log lines; empty on any failure. */
    fun engineLogs(lines: Int = 200): List<String> = runCatching {
        val r = client.call(
            "logs",
            buildJsonObject { put("lines", JsonPrimitive(lines)) },
            timeoutMs = 5_000,
        ).jsonObject
        // A "lines" value that is not an array, or an element that is not a primitive, makes this
        // throw. runCatching then turns the whole result into an empty list.
        r["lines"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
    }.getOrDefault(emptyList())
}

/**
 * Returns null for a missing key or a JSON null value. An object or array value throws.
 */
internal fun JsonObject.string(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

/**
 * Returns false for a missing key and for any primitive that is not a JSON boolean.
 */
internal fun JsonObject.bool(key: String): Boolean =
    this[key]?.jsonPrimitive?.booleanOrNull ?: false
