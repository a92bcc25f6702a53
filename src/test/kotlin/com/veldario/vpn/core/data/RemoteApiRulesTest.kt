package com.veldario.vpn.core.data

import com.sun.net.httpserver.HttpServer
import com.veldario.vpn.core.network.VeldarioApiClient
import io.ktor.client.plugins.ClientRequestException
import java.net.InetSocketAddress
import kotlinx.coroutines.test.runTest
import stubs.backend.BackendStandIn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** The client's own rules on API answers: session wipe on 401, id echo and scope checks. */
class RemoteApiRulesTest {
    private val closers = mutableListOf<AutoCloseable>()

    /**
     * The token lives in a plain field so tests can preset it or read it back after a wipe.
     */
    private val store = object : SessionTokenStore {
        var value: String? = null
        override fun token() = value
        override fun saveToken(token: String) { value = token }
        override fun clear() { value = null }
    }

    private fun repository(base: String) = RemoteVeldarioRepository(VeldarioApiClient(store::token, baseUrl = base), store)

    /** A server that answers each path with the given JSON, whatever was asked. */
    private fun fixed(vararg answers: Pair<String, String>): String {
        // Port 0 lets the system pick a free port; the base URL reads the chosen one back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        answers.forEach { (path, json) ->
            server.createContext(path) { ex ->
                val bytes = json.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                // The length sent is the byte count of the UTF-8 body, not the character count.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        // Stopped by stop after each test, whether it passed or failed.
        closers += AutoCloseable { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}"
    }

    @AfterTest
    fun stop() = closers.forEach { it.close() }

    @Test
    fun unauthorizedAnswerWipesTheSessionButOtherErrorsKeepIt() = runTest {
        val server = BackendStandIn.Server(0, false).also { closers += it }
        val repo = repository("http://127.0.0.1:${server.port}")
        repo.requestEmailMagicLink("a@example.com")
        repo.verifyEmailMagicLink(server.state.emailLinks.keys.single())
        // An unknown subscription fails with a client error other than 401, and the session must
        // survive it.
        assertFailsWith<ClientRequestException> { repo.refreshSubscription("404404") }
        assertEquals(true, repo.hasMobileSession())
        // With the server's sessions gone, the same request answers 401, and the stored token must
        // now be wiped.
        server.state.sessions.clear()
        assertFailsWith<ClientRequestException> { repo.refreshSubscription("404404") }
        assertNull(store.token())
    }

    @Test
    fun answerForAnotherSubscriptionIsRefused() = runTest {
        // A preset token makes requests go out as signed in without the email flow.
        store.value = "t".repeat(40)
        // The answer for subscription 5 carries id 6, so vpnProfile("5") must refuse it.
        val base = fixed(
            "/api/v0/me" to """{"api_version":"v0","user":{"telegram_id":7,"status":"active","balance":0,"is_admin":false,"is_owner":false,"is_reseller":false}}""",
            "/api/v0/subscriptions/5" to """{"api_version":"v0","subscription":{"id":6,"user_id":7,"status":"active","state":"active","allow_time_only_renewal":false,"data_limit_bytes":1,"used_traffic_bytes":0,"remaining_traffic_bytes":1,"data_limit_gb":1.0,"used_traffic_gb":0.0,"remaining_traffic_gb":1.0,"is_test":false}}""",
        )
        assertFailsWith<IllegalArgumentException> { repository(base).vpnProfile("5") }
    }

    @Test
    fun readStateFromAnotherScopeIsRefused() = runTest {
        store.value = "t".repeat(40)
        // The canned read-state names scope "app"; this call must treat it as another scope and
        // throw.
        val base = fixed("/api/v0/notifications/read-state" to """{"api_version":"v0","scope":"app","read_ids":["user:n-1"]}""")
        assertFailsWith<DashboardScopeMismatchException> { repository(base).markNotificationsRead(listOf("user:n-1"), true) }
    }
}
