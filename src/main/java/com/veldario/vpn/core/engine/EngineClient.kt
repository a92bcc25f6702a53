package com.veldario.vpn.core.engine

import com.veldario.vpn.brand.WindowsIdentity
import com.veldario.vpn.platform.Log
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Talks to the engine over newline-delimited JSON on a local pipe.
 * Calls use a small pool of idle connections; a separate dedicated
 * connection is held for the event subscription.
 */
class EngineClient(
    private val connector: EngineConnector = PipeConnector(),
    private val maxIdle: Int = 8,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val idle = ConcurrentLinkedDeque<EngineConnection>()
    private val nextId = AtomicLong(1)
    /**
     * Daemon threads, so a worker stuck on the pipe never keeps the process alive.
     */
    private val callPool = Executors.newCachedThreadPool { Thread(it, "veldario-engine-call").apply { isDaemon = true } }

    /** Number of calls currently in flight. */
    val callsInFlight: Int get() = inFlight.get()

    /**
     * tryEmit never suspends: once these 64 slots fill behind a slow collector, further events are
     * dropped, and readers never block.
     */
    private val _events = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<EngineEvent> = _events.asSharedFlow()

    private val _reachable = MutableStateFlow(false)
    val reachable: StateFlow<Boolean> = _reachable.asStateFlow()

    private val eventsStarted = AtomicBoolean(false)

    /**
     * Invoke a method. [timeoutMs] bounds the wait on the engine: a request
     * that never answers is cancelled instead of blocking the caller.
     */
    fun call(method: String, params: JsonObject = EMPTY, timeoutMs: Long = DEFAULT_TIMEOUT_MS): JsonElement {
        // Released in finally, so a timed-out call stops counting even if its worker is still
        // running.
        inFlight.incrementAndGet()
        try {
            val future = callPool.submit<JsonElement> { callBlocking(method, params) }
            return try {
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                future.cancel(true)
                throw EngineUnavailableException("engine call $method timed out after ${timeoutMs}ms", e)
            } catch (e: ExecutionException) {
                // Unwrap so callers see the worker's own exception, such as EngineException,
                // rather than the executor's wrapper.
                throw e.cause ?: e
            }
        } finally {
            inFlight.decrementAndGet()
        }
    }

    private fun callBlocking(method: String, params: JsonObject): JsonElement {
        // Ids are shared with the subscribe request, so every request from this client has its own
        // id.
        val id = nextId.getAndIncrement()
        val request = buildJsonObject {
            put("id", JsonPrimitive(id))
            put("method", JsonPrimitive(method))
            put("params", params)
        }.toString()
        // Reuse a pooled connection when one is idle; if it turns out to be unusable,
        // drop the pool and retry exactly once on a fresh connection.
        val pooled = idle.pollFirst()
        // Only EngineUnavailableException triggers the retry; an error reply from the engine
        // propagates at once.
        if (pooled != null) {
            try {
                return exchange(pooled, id, request)
            } catch (_: EngineUnavailableException) {
                dropIdleConnections()   // every pooled connection is considered stale
            }
        }
        return exchange(open(), id, request)
    }

    /** Close all pooled connections. */
    fun dropIdleConnections() {
        // The return is non-local, so the loop ends when the deque is empty; close failures are
        // ignored.
        while (true) runCatching { (idle.pollFirst() ?: return).close() }
    }

    private fun exchange(connection: EngineConnection, id: Long, request: String): JsonElement {
        var healthy = false
        try {
            try {
                connection.writeLine(request)
                while (true) {
                    val line = connection.readLine() ?: throw EngineUnavailableException("engine closed the connection")
                    // Blank, malformed or non-object lines are skipped rather than failing the
                    // call.
                    val obj = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                    val eventName = obj["event"]?.jsonPrimitive?.contentOrNull
                    if (eventName != null) {                  // engine event on a call connection
                        _events.tryEmit(EngineEvent(eventName, obj["data"] as? JsonObject ?: EMPTY))
                        continue
                    }
                    // Replies with any other id, such as a late answer to an abandoned request,
                    // are skipped; a non-numeric id never matches.
                    if (obj["id"]?.jsonPrimitive?.longOrNull == id) {
                        val error = obj["error"] as? JsonObject
                        // Set before the error check so an error reply still leaves the connection
                        // reusable.
                        healthy = true                        // the protocol stayed in sync
                        if (error != null) throw EngineException(
                            error["code"]?.jsonPrimitive?.contentOrNull ?: "error",
                            error["message"]?.jsonPrimitive?.contentOrNull ?: "",
                        )
                        // A reply with neither error nor result yields JsonNull.
                        val result = obj["result"] ?: JsonNull
                        // Pushed to the front and polled from the front, so the most recently used
                        // connection is reused first.
                        if (idle.size < maxIdle) idle.addFirst(connection) else runCatching { connection.close() }
                        return result
                    }
                }
            } catch (e: java.io.IOException) {
                // An error reply from the engine keeps the stream in sync; any other I/O
                // failure means the connection is dead.
                healthy = e is EngineException
                // Both types arrive here as IOExceptions and are rethrown unchanged; only an
                // EngineException counts as healthy.
                if (e is EngineException || e is EngineUnavailableException) throw e
                throw EngineUnavailableException("engine connection failed: ${e.message}", e)
            }
        } catch (e: Throwable) {
            // A connection is only reusable if the stream is still in sync; otherwise it is closed.
            if (healthy && idle.size < maxIdle) idle.addFirst(connection) else runCatching { connection.close() }
            throw e
        }
    }

    private fun open(): EngineConnection = try {
        connector.connect()
    } catch (e: java.io.IOException) {
        // Wrapped so callBlocking's retry and the callers see one failure type.
        throw EngineUnavailableException("engine not reachable: ${e.message}", e)
    }

    /** Start the event subscription once; reconnects with backoff if the service restarts. */
    fun startEvents() {
        // Only the first call starts the loop; it is never stopped or restarted.
        if (!eventsStarted.compareAndSet(false, true)) return
        Thread(::eventLoop, "veldario-engine-events").apply { isDaemon = true }.start()
    }

    /**
     * Subscribe to the engine's events on a dedicated connection, reconnecting with backoff.
     * The connection is always closed before the loop reconnects.
     */
    private fun eventLoop() {
        // Backoff while unreachable: 500, 1000, 2000, 4000, then 5000 ms.
        var delayMs = 500L
        while (true) {
            val conn = runCatching { connector.connect() }.getOrNull()
            if (conn == null) {
                _reachable.value = false
                Thread.sleep(delayMs); delayMs = (delayMs * 2).coerceAtMost(5_000)
                continue
            }
            try {
                conn.writeLine(
                    buildJsonObject { put("id", JsonPrimitive(nextId.getAndIncrement())); put("method", JsonPrimitive("subscribe")); put("params", EMPTY) }.toString(),
                )
                // Reachable once the subscribe request is written, without waiting for a reply.
                _reachable.value = true
                delayMs = 500L
                // Emitted after reachable is set, so collectors already see it as true.
                _events.tryEmit(EngineEvent(EVENT_ATTACHED, EMPTY))
                while (true) {
                    val line = conn.readLine() ?: break
                    val obj = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                    // Non-event lines, such as the reply to subscribe, are ignored.
                    val eventName = obj["event"]?.jsonPrimitive?.contentOrNull ?: continue
                    _events.tryEmit(EngineEvent(eventName, obj["data"] as? JsonObject ?: EMPTY))
                }
            } catch (e: java.io.IOException) {
                Log.w(TAG, "engine event connection dropped: ${e.message}")
            } finally {
                detach(conn)
            }
            // Runs after every drop, so reconnects are at least 500 ms apart.
            Thread.sleep(delayMs)
        }
    }

    /** The one teardown for a dropped subscription: close, mark unreachable, drop stale request connections. */
    private fun detach(conn: EngineConnection) {
        runCatching { conn.close() }
        _reachable.value = false
        // Pooled call connections from before the drop are closed too, so the next call opens a
        // fresh one.
        dropIdleConnections()
        // Last, so collectors already see reachable as false.
        _events.tryEmit(EngineEvent(EVENT_DETACHED, EMPTY))
    }

    companion object {
        private const val TAG = "VeldarioEngine"
        const val DEFAULT_TIMEOUT_MS = 20_000L
        /**
         * Read once when the class initializes.
         */
        val PIPE_PATH: String = WindowsIdentity.current.enginePipe
        /** Synthetic event emitted by the reconnecting event loop when the subscription connects. */
        const val EVENT_ATTACHED = "client.attached"
        /** Synthetic event emitted when the engine event connection drops. */
        const val EVENT_DETACHED = "client.detached"
        val EMPTY = JsonObject(emptyMap())
    }

    // Client-side concurrency gauge.
    private val inFlight = java.util.concurrent.atomic.AtomicInteger(0)
}
