/*
 * Tests EngineClient's line-based request and reply protocol against in-memory fakes.
 * FakeConnector hands out a new FakeConnection on each connect, numbered in order of opening, and
 * each connection answers a written JSON request by queuing reply lines from a lambda. The tests
 * check how a request is framed, how the reply with the matching id is found among blank,
 * malformed, event and foreign lines, how error replies become EngineException, and how a dead
 * pooled connection is replaced.
 */
package com.veldario.vpn.core.engine

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class EngineClientTest {

    /** An in-memory engine end: each written request queues the lines [answer] gives for it. */
    private class FakeConnection(private val answer: (JsonObject) -> List<String>) : EngineConnection {
        val written = mutableListOf<String>()
        private val pending = ArrayDeque<String>()
        var closed = false
        override fun writeLine(line: String) {
            written += line
            pending.addAll(answer(Json.parseToJsonElement(line).jsonObject))
        }
        /**
         * An empty queue returns null, which the client meets as the end of the stream.
         */
        override fun readLine(): String? = pending.removeFirstOrNull()
        override fun close() { closed = true }
    }

    private class FakeConnector(private val answer: (Int, JsonObject) -> List<String>) : EngineConnector {
        val opened = mutableListOf<FakeConnection>()
        override fun connect(): EngineConnection {
            // Read before the add, so the first connection gets 0 and the second 1.
            val n = opened.size
            return FakeConnection { answer(n, it) }.also { opened += it }
        }
    }

    /**
     * Read as string content, so the numeric id 1 and the quoted "1" compare the same.
     */
    private fun JsonObject.id() = this["id"]!!.jsonPrimitive.content

    @Test
    fun `hello is framed as one request line and its reply is found among other lines`() = runBlocking {
        val connector = FakeConnector { _, req ->
            listOf(
                "",
                "not json",
                """{"event":"network","data":{"online":false}}""",
                """{"id":999,"result":{}}""",
                """{"id":${req.id()},"result":{"engineVersion":"1.4","protocol":2,"killSwitchHold":true,""" +
                    """"cores":[{"coreId":"c1","running":true},{"running":true},"x"]}}""",
            )
        }
        val client = EngineClient(connector)
        EngineRuntime.install(client)
        // UNDISPATCHED starts collecting before hello is sent, so the network event queued ahead
        // of the reply is caught.
        val event = async(start = CoroutineStart.UNDISPATCHED) { client.events.first() }

        val hello = EngineRuntime.hello()

        // The first request of a new client carries id 1.
        assertEquals(
            """{"id":1,"method":"hello","params":{"client":"veldario-desktop","clientVersion":"3.0.2"}}""",
            connector.opened.single().written.single(),
        )
        assertEquals("1.4", hello.engineVersion)
        assertEquals(2, hello.protocol)
        assertTrue(hello.killSwitchHold)
        // Only the entry with a coreId is kept; the missing fields default to tun false,
        // startedAtMs 0 and own true.
        assertEquals(listOf(EngineCoreInfo("c1", running = true, tun = false, startedAtMs = 0L, own = true)), hello.cores)
        assertEquals(EngineEvent("network", buildJsonObject { put("online", JsonPrimitive(false)) }), event.await())
    }

    @Test
    fun `an error reply throws its code and keeps the connection for the next call`() {
        val connector = FakeConnector { _, req ->
            when (req["method"]!!.jsonPrimitive.content) {
                "startLoop" -> listOf("""{"id":${req.id()},"error":{"code":"bad_config","message":"no outbounds"}}""")
                "stopLoop" -> listOf("""{"id":${req.id()},"error":{}}""")
                else -> listOf("""{"id":"${req.id()}","result":{"running":true}}""")
            }
        }
        val client = EngineClient(connector)

        val error = assertFailsWith<EngineException> { client.call("startLoop") }
        assertEquals("bad_config", error.code)
        // The message joins the code and the server's message with ": ".
        assertEquals("bad_config: no outbounds", error.message)
        // An empty error object yields the code "error".
        assertEquals("error", assertFailsWith<EngineException> { client.call("stopLoop") }.code)
        assertEquals(JsonPrimitive(true), client.call("isRunning").jsonObject["running"])
        // All three calls, errors included, went over the same single connection.
        assertEquals(3, connector.opened.single().written.size)
    }

    @Test
    fun `a dead pooled connection is dropped and the request sent once more on a fresh one`() {
        // The first connection answers once, then ends; the second answers every request.
        val connector = FakeConnector { n, req ->
            if (n == 0 && req.id() != "1") emptyList() else listOf("""{"id":${req.id()},"result":{"n":$n}}""")
        }
        val client = EngineClient(connector)
        client.call("hello")

        // The value 1 shows the retry was answered by the second connection.
        assertEquals(JsonPrimitive(1), client.call("networkStatus").jsonObject["n"])
        val (first, second) = connector.opened
        assertTrue(first.closed)
        // The retried request is the same line, resent unchanged.
        assertEquals(first.written.last(), second.written.single())

        // With nothing to reach, the failure is EngineUnavailableException.
        val down = EngineClient(object : EngineConnector {
            override fun connect(): EngineConnection = throw java.io.IOException("no pipe")
        })
        assertFailsWith<EngineUnavailableException> { down.call("hello") }
    }
}
