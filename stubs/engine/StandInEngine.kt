// Stand-in for the engine service's request handling (the Windows service "VeldarioCore"; see
// EngineStandIn.kt). Answers every method the client calls: hello, networkStatus, killSwitch,
// logs, trafficTotals (zero: no tunnel carries traffic here), newCore, startLoop, stopLoop, closeCore, isRunning, measureDelay,
// queryStats, queryAllOutboundTrafficStats, measureOutboundDelay, probeTcp and subscribe, and
// pushes the network, coreStopped and tunState events.
package stubs.engine

import java.io.IOException
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StandInEngine {

    /** A core as the engine holds it. */
    class Core(val coreId: String) {
        @Volatile var config: String? = null
        @Volatile var running = false
        @Volatile var tun = false
        @Volatile var startedAtMs = 0L
        @Volatile var server: Pair<String, Int>? = null
    }

    /** Thrown by a method to answer with an error object. */
    class Refusal(val code: String, message: String) : Exception(message)

    private val cores = ConcurrentHashMap<String, Core>()
    private val subscribers = CopyOnWriteArrayList<InMemoryEngineConnection>()
    private val log = ArrayDeque<String>()
    private val watching = AtomicBoolean(false)

    @Volatile var killSwitchHold: Boolean = false
        private set
    @Volatile var killSwitchAllowLan: Boolean = true
        private set

    /** The kill-switch modes in the order they were asked for ("hold" / "release"). */
    val killSwitchCalls: MutableList<String> = CopyOnWriteArrayList()

    @Volatile private var network: JsonObject = readNetwork(0L)

    fun cores(): List<Core> = cores.values.toList()

    /** Answers one request line on [connection]. */
    internal fun handle(line: String, connection: InMemoryEngineConnection) {
        val request = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return
        val id = request["id"] ?: return
        val method = request["method"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())
        val reply = try {
            val result = answer(method, params, connection)
            buildJsonObject { put("id", id); put("result", result) }
        } catch (refusal: Refusal) {
            note("$method refused: ${refusal.message}")
            buildJsonObject {
                put("id", id)
                put("error", buildJsonObject { put("code", refusal.code); put("message", refusal.message.orEmpty()) })
            }
        }
        connection.deliver(reply.toString())
    }

    internal fun detach(connection: InMemoryEngineConnection) {
        subscribers.remove(connection)
    }

    private fun answer(method: String, p: JsonObject, connection: InMemoryEngineConnection): JsonElement = when (method) {
        "hello" -> buildJsonObject {
            put("engineVersion", "stand-in")
            put("xrayVersion", "")
            put("protocol", 1)
            put("cores", buildJsonArray {
                cores.values.forEach { core ->
                    add(buildJsonObject {
                        put("coreId", core.coreId)
                        put("running", core.running)
                        put("tun", core.tun)
                        put("startedAtMs", core.startedAtMs)
                        put("own", true)
                    })
                }
            })
            put("killSwitchHold", killSwitchHold)
        }
        "networkStatus" -> network
        "killSwitch" -> {
            val mode = p.string("mode")
            if (mode != "hold" && mode != "release") throw Refusal("bad_params", "mode must be hold or release")
            killSwitchHold = mode == "hold"
            killSwitchAllowLan = p.bool("allowLan") ?: true
            killSwitchCalls += mode
            note("kill switch $mode allowLan=$killSwitchAllowLan")
            EMPTY
        }
        "logs" -> {
            val lines = p["lines"]?.jsonPrimitive?.intOrNull ?: 200
            val tail = synchronized(log) { log.toList().takeLast(lines) }
            buildJsonObject { put("lines", JsonArray(tail.map { JsonPrimitive(it) })) }
        }
        // No tunnel carries traffic here, so every traffic counter of a core stays at zero.
        "trafficTotals" -> core(p).let { buildJsonObject { put("uplink", 0L); put("downlink", 0L) } }
        "newCore" -> {
            val core = Core(UUID.randomUUID().toString())
            cores[core.coreId] = core
            buildJsonObject { put("coreId", core.coreId) }
        }
        "startLoop" -> startLoop(core(p), p)
        "stopLoop" -> {
            stop(core(p), "stopped")
            EMPTY
        }
        "closeCore" -> {
            val core = core(p)
            stop(core, "closed")
            cores.remove(core.coreId)
            EMPTY
        }
        "isRunning" -> buildJsonObject { put("running", core(p).running) }
        "measureDelay" -> {
            val core = core(p)
            val server = core.server
            val delay = if (core.running && server != null) {
                timedConnect(server, p.long("timeoutMs") ?: 12_000L)
            } else {
                -1L
            }
            buildJsonObject { put("delayMs", delay) }
        }
        "queryStats" -> core(p).let { buildJsonObject { put("value", 0L) } }
        "queryAllOutboundTrafficStats" -> core(p).let {
            buildJsonObject {
                put("stats", buildJsonArray {
                    add(buildJsonObject { put("tag", "proxy"); put("direction", "uplink"); put("value", 0L) })
                    add(buildJsonObject { put("tag", "proxy"); put("direction", "downlink"); put("value", 0L) })
                })
            }
        }
        "measureOutboundDelay" -> {
            val server = proxyServer(p.string("config") ?: throw Refusal("bad_params", "config is required"))
            buildJsonObject { put("delayMs", timedConnect(server, p.long("timeoutMs") ?: 12_000L)) }
        }
        "probeTcp" -> probeTcp(p)
        "subscribe" -> {
            subscribers += connection
            startNetworkWatch()
            EMPTY
        }
        else -> throw Refusal("unknown_method", "unknown method $method")
    }

    private fun core(p: JsonObject): Core {
        val id = p.string("coreId") ?: throw Refusal("bad_params", "coreId is required")
        return cores[id] ?: throw Refusal("no_such_core", "no core $id")
    }

    private fun startLoop(core: Core, p: JsonObject): JsonElement {
        val config = p.string("config") ?: throw Refusal("bad_params", "config is required")
        val tun = p.bool("tun") ?: false
        val server = proxyServer(config)
        if (tun && cores.values.any { it !== core && it.running && it.tun }) {
            throw Refusal("tun_busy", "tun device is held by another core")
        }
        core.config = config
        core.server = server
        core.tun = tun
        // The core is only marked running: no Xray instance starts, so nothing listens on the
        // config's inbounds, as it would once a real Xray core had started.
        core.running = true
        core.startedAtMs = System.currentTimeMillis()
        note("core ${core.coreId} started to ${server.first}:${server.second} tun=$tun")
        if (tun) push("tunState", buildJsonObject { put("up", true) })
        return EMPTY
    }

    private fun stop(core: Core, reason: String) {
        if (!core.running) return
        core.running = false
        note("core ${core.coreId} $reason")
        if (core.tun) push("tunState", buildJsonObject { put("up", false) })
        push("coreStopped", buildJsonObject { put("coreId", core.coreId); put("reason", reason) })
    }

    /**
     * The server of the config's proxy outbound (the one tagged "proxy", else the first), as
     * Xray reads it when it builds the outbound; a config Xray would not load is refused.
     */
    private fun proxyServer(config: String): Pair<String, Int> {
        val root = runCatching { Json.parseToJsonElement(config).jsonObject }.getOrNull()
            ?: throw Refusal("config_invalid", "infra/conf: failed to parse config")
        val outbounds = (root["outbounds"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val proxy = outbounds.firstOrNull { it.string("tag") == "proxy" } ?: outbounds.firstOrNull()
            ?: throw Refusal("config_invalid", "infra/conf: no outbound")
        val settings = proxy["settings"] as? JsonObject ?: JsonObject(emptyMap())
        val protocol = proxy.string("protocol").orEmpty()
        val entry = when (protocol) {
            "vless", "vmess" -> (settings["vnext"] as? JsonArray)?.firstOrNull() as? JsonObject
            "wireguard" -> (settings["peers"] as? JsonArray)?.firstOrNull() as? JsonObject
            else -> (settings["servers"] as? JsonArray)?.firstOrNull() as? JsonObject
        } ?: throw Refusal("config_invalid", "infra/conf: $protocol outbound has no server")
        if (protocol == "vless" || protocol == "vmess") {
            val users = (entry["users"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.string("id") }.orEmpty()
            if (users.isEmpty() || users.any { !validUserId(it) }) {
                throw Refusal("config_invalid", "infra/conf: failed to build outbound config: invalid $protocol user id")
            }
        }
        val (host, port) = if (protocol == "wireguard") {
            val endpoint = entry.string("endpoint").orEmpty()
            endpoint.substringBeforeLast(':').trim('[', ']') to (endpoint.substringAfterLast(':').toIntOrNull() ?: 0)
        } else {
            entry.string("address").orEmpty() to (entry["port"]?.jsonPrimitive?.intOrNull ?: 0)
        }
        if (host.isBlank() || port !in 1..65535) {
            throw Refusal("config_invalid", "infra/conf: invalid server address $host:$port")
        }
        return host to port
    }

    /** Xray takes a UUID, or any text of 1 to 30 bytes that it maps to one. */
    private fun validUserId(id: String): Boolean =
        id.toByteArray().size in 1..30 || runCatching { UUID.fromString(id) }.isSuccess

    /** Milliseconds to open a TCP connection to [server]; -1 when it does not answer in time. */
    private fun timedConnect(server: Pair<String, Int>, timeoutMs: Long): Long {
        val started = System.nanoTime()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(server.first, server.second), timeoutMs.toInt().coerceAtLeast(1))
            }
            ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
        } catch (failed: IOException) {
            -1L
        }
    }

    private fun probeTcp(p: JsonObject): JsonElement {
        val host = p.string("host") ?: throw Refusal("bad_params", "host is required")
        val port = p["port"]?.jsonPrimitive?.intOrNull ?: throw Refusal("bad_params", "port is required")
        val timeoutMs = (p.long("timeoutMs") ?: 4_000L).toInt().coerceAtLeast(1)
        val tlsName = p.string("tlsServerName")
        val address = try {
            InetSocketAddress(java.net.InetAddress.getByName(host), port)
        } catch (unknown: UnknownHostException) {
            throw Refusal("dns", "lookup $host: no such host")
        }
        var connectMs = -1L
        var tlsMs = -1L
        val error = try {
            Socket().use { socket ->
                val started = System.nanoTime()
                socket.connect(address, timeoutMs)
                connectMs = (System.nanoTime() - started) / 1_000_000L
                if (tlsName != null) {
                    val tlsStarted = System.nanoTime()
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    (factory.createSocket(socket, tlsName, port, false) as SSLSocket).use { tls ->
                        tls.soTimeout = timeoutMs
                        tls.sslParameters = tls.sslParameters.apply { serverNames = listOf(SNIHostName(tlsName)) }
                        tls.startHandshake()
                    }
                    tlsMs = (System.nanoTime() - tlsStarted) / 1_000_000L
                }
            }
            null
        } catch (failed: IOException) {
            failed.message ?: failed.javaClass.simpleName
        }
        return buildJsonObject {
            put("ok", error == null)
            put("connectMs", connectMs)
            put("tlsMs", tlsMs)
            if (error != null) put("error", error)
        }
    }

    /** Pushes an event to every subscriber. */
    fun push(name: String, data: JsonObject) {
        val line = buildJsonObject { put("event", name); put("data", data) }.toString()
        subscribers.forEach { if (!it.deliver(line)) subscribers.remove(it) }
    }

    /** Re-reads this machine's network every 2 s once someone subscribes, and pushes changes. */
    private fun startNetworkWatch() {
        if (!watching.compareAndSet(false, true)) return
        Thread({
            while (true) {
                Thread.sleep(2_000L)
                val now = readNetwork(System.currentTimeMillis())
                if (now.withoutTime() != network.withoutTime()) {
                    network = now
                    push("network", now)
                }
            }
        }, "engine-stand-in-network").apply { isDaemon = true }.start()
    }

    private fun JsonObject.withoutTime(): Map<String, JsonElement> = filterKeys { it != "changedAtMs" }

    /** The default network as the engine reports it: the first up, non-loopback interface with an address. */
    private fun readNetwork(changedAtMs: Long): JsonObject {
        val nic = runCatching {
            NetworkInterface.networkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual && it.inetAddresses.hasMoreElements() }
                .minByOrNull { it.index }
        }.getOrNull()
        val addresses = nic?.inetAddresses?.toList().orEmpty()
        val name = nic?.name.orEmpty()
        return buildJsonObject {
            put("online", nic != null)
            put("interfaceIndex", nic?.index ?: 0)
            put("interfaceName", name)
            put("kind", when {
                nic == null -> "none"
                name.startsWith("wl") -> "wifi"
                name.startsWith("en") || name.startsWith("eth") -> "ethernet"
                else -> "other"
            })
            put("hasIPv4", addresses.any { it is java.net.Inet4Address })
            put("hasIPv6", addresses.any { it is java.net.Inet6Address && !it.isLinkLocalAddress })
            put("changedAtMs", changedAtMs)
        }
    }

    private fun note(line: String) {
        synchronized(log) {
            log.addLast("${System.currentTimeMillis()} $line")
            while (log.size > 500) log.removeFirst()
        }
    }

    private companion object {
        val EMPTY = JsonObject(emptyMap())

        fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.contentOrNull == "true") }
        fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    }
}
