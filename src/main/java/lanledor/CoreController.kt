/*
 * Drives one engine core, named by coreId, by sending JSON requests through the runtime's shared
 * client. Starting and stopping also notify the handler, with status code 0. The queries turn JSON
 * replies into Booleans, Longs or a delimited string, and all of them except measureDelay fall
 * back to a default on failure.
 */
package lanledor

import com.veldario.vpn.core.engine.EngineClient
import com.veldario.vpn.core.engine.EngineRuntime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class CoreController(
    val coreId: String,
    private val handler: CoreCallbackHandler,
) {
    /**
     * This is read from EngineRuntime on each access rather than stored, so every request uses
     * whatever client the runtime holds at that moment.
     */
    private val client: EngineClient
        get() = EngineRuntime.client

    /**
     * Only whether tunFd is nonzero is forwarded. For example, 0 gives tun false and 7 gives tun
     * true, with the kill switch off and LAN allowed.
     */
    fun startLoop(configContent: String, tunFd: Int) {
        startLoop(
            configContent = configContent,
            tun = tunFd != 0,
            killSwitch = false,
            allowLan = true,
        )
    }

    fun startLoop(
        configContent: String,
        tun: Boolean,
        killSwitch: Boolean,
        allowLan: Boolean,
    ) {
        // This call is not wrapped in runCatching, so an exception from it leaves startLoop before
        // the handler hears anything.
        client.call(
            "startLoop",
            buildJsonObject {
                put("coreId", JsonPrimitive(coreId))
                put("config", JsonPrimitive(configContent))
                put("tun", JsonPrimitive(tun))
                put("killSwitch", JsonPrimitive(killSwitch))
                put("allowLan", JsonPrimitive(allowLan))
            },
            START_TIMEOUT_MS,
        )
        runCatching { handler.startup() }
        runCatching { handler.onEmitStatus(0, "Started successfully, running") }
    }

    fun stopLoop() {
        // Each step is guarded on its own, so the handler still hears of the shutdown even if the
        // engine request fails.
        runCatching {
            client.call("stopLoop", buildJsonObject { put("coreId", JsonPrimitive(coreId)) })
        }
        runCatching { handler.shutdown() }
        runCatching { handler.onEmitStatus(0, "Core stopped") }
    }

    fun close() {
        // Unlike stopLoop, this tells the handler nothing and ignores any failure.
        runCatching {
            client.call("closeCore", buildJsonObject { put("coreId", JsonPrimitive(coreId)) })
        }
    }

    val isRunning: Boolean
        get() = runCatching {
            // A JSON boolean true and the string "true" both have content "true". A missing key,
            // any other value or any exception yields false.
            client
                .call("isRunning", buildJsonObject { put("coreId", JsonPrimitive(coreId)) }, 5_000L)
                .jsonObject["running"]
                ?.jsonPrimitive
                ?.contentOrNull == "true"
        }.getOrDefault(false)

    fun measureDelay(url: String): Long {
        val result =
            client.call(
                "measureDelay",
                buildJsonObject {
                    put("coreId", JsonPrimitive(coreId))
                    put("url", JsonPrimitive(url))
                    // The engine gets a 12_000 ms limit while the call itself gets 27_000, and
                    // errors from the call reach the caller.
                    put("timeoutMs", JsonPrimitive(12_000L))
                },
                27_000L,
            ).jsonObject
        // A missing or non-numeric delayMs is reported as -1.
        return result["delayMs"]?.jsonPrimitive?.longOrNull ?: -1L
    }

    fun queryStats(tag: String, direction: String): Long =
        runCatching {
            client
                .call(
                    "queryStats",
                    buildJsonObject {
                        put("coreId", JsonPrimitive(coreId))
                        put("tag", JsonPrimitive(tag))
                        put("direction", JsonPrimitive(direction))
                    },
                    5_000L,
                ).jsonObject["value"]
                ?.jsonPrimitive
                ?.longOrNull
                ?: 0L
        }.getOrDefault(0L)

    fun queryAllOutboundTrafficStats(): String =
        runCatching {
            val stats =
                client
                    .call(
                        "queryAllOutboundTrafficStats",
                        buildJsonObject { put("coreId", JsonPrimitive(coreId)) },
                        5_000L,
                    )
                    .jsonObject["stats"]
                    ?.jsonArray
                    .orEmpty()
            // This builds "tag,direction,value;" entries. For example, a stat {tag a, direction
            // up, value 5} plus one with value 0 gives "a,up,5;".
            buildString {
                stats.forEach { item ->
                    val stat = item as? JsonObject ?: return@forEach
                    // Items that are not objects are skipped, and stats with a zero, negative or
                    // missing value are left out.
                    val value = stat["value"]?.jsonPrimitive?.longOrNull ?: 0L
                    if (value > 0) {
                        // A missing tag or direction is appended as the text null.
                        append(stat["tag"]?.jsonPrimitive?.contentOrNull)
                            .append(',')
                        append(stat["direction"]?.jsonPrimitive?.contentOrNull)
                            .append(',')
                        append(value)
                            .append(';')
                    }
                }
            }
        }.getOrDefault("")

    private companion object {
        // This is used as the limit for the startLoop request only.
        const val START_TIMEOUT_MS = 45_000L
    }
}
