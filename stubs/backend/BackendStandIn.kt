// Stand-in for the Veldario/WedBaZ backend (account API, sign-in, store, support, telemetry,
// update manifest and subscription panel). It replaces the remote servers that the client
// reaches at the host names in [BackendStandIn.HOST_NAMES]; every answer is computed from the
// in-memory state that the client's own calls built. Nothing here is shipped with the app.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.trustStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Entry point the launcher calls: [start] serves every endpoint on one port, for every host
 * name (the path alone selects the handler).
 */
object BackendStandIn {
    /** The host names the client code calls; with https they are the certificate's names. */
    val HOST_NAMES = listOf(
        "app.vpn-service.example",
        "app.vpn-provider.example",
        "app.service.example",
        "app.vendor.example",
        "app.vpnvendor.example",
        "app.vpnbrand.example",
        "api.service.example",
        "station.example",
        "app.updates.example",
        "app.veldario.com",
        "panel.veldario.com",
        "wedbaz.com",
        "edge-de.vpn-service.example",
        "edge-nl.vpn-service.example",
        "edge-fi.vpn-service.example",
        "localhost",
    )

    /**
     * Starts the stand-in on [port] of the loopback address. With [https] it serves TLS with a
     * self-signed certificate made now for [HOST_NAMES], and points `javax.net.ssl.trustStore` at
     * a trust store holding that certificate, so the JVM's default TLS trusts it (call this
     * before the first TLS connection of the process).
     */
    fun start(port: Int, https: Boolean): Server = Server(port, https)

    /** The running stand-in; tests and the launcher use the settle/answer calls that no HTTP route offers. */
    class Server(port: Int, https: Boolean) : AutoCloseable {
        val state = BackendState()
        private val routes: List<Route> =
            accountRoutes(state) + storeRoutes(state) + supportRoutes(state) + telemetryRoutes(state) + panelRoutes(state)
        private val pool: ExecutorService = Executors.newFixedThreadPool(8)
        private val http: HttpServer

        init {
            val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
            http = if (https) {
                HttpsServer.create(address, 64).apply { httpsConfigurator = HttpsConfigurator(tlsContext()) }
            } else {
                HttpServer.create(address, 64)
            }
            http.createContext("/") { exchange -> serve(exchange) }
            http.executor = pool
            http.start()
        }

        /** The bound port (useful when started on port 0). */
        val port: Int get() = http.address.port

        /** A test settles a store order: delivered (with a new subscription) or rejected. */
        fun settleOrder(orderId: String, approve: Boolean = true) = synchronized(state) { state.settleOrder(orderId, approve) }

        /** A test settles an account payment (card transfer): paid, crediting the invoice. */
        fun settlePayment(paymentId: Long, approve: Boolean = true) = synchronized(state) { state.settlePayment(paymentId, approve) }

        /** A test credits a user's wallet. */
        fun creditWallet(userId: Long, amount: Long, reason: String = "manual_credit") =
            synchronized(state) { state.credit(userId, amount, reason) }

        /** A test answers a support-inbox thread as the support team. */
        fun answerThread(threadId: String, text: String) = synchronized(state) { state.answerThread(threadId, text) }

        /** A test answers an account support ticket as the support team. */
        fun answerTicket(ticketId: Long, text: String) = synchronized(state) { state.answerTicket(ticketId, text) }

        private fun serve(exchange: HttpExchange) {
            val reply = try {
                val call = Call(exchange)
                val route = routes.firstOrNull { it.method == call.method && it.path.matches(call.path) }
                if (route == null) {
                    if (routes.any { it.path.matches(call.path) }) refuse(405, "method_not_allowed")
                    else refuse(404, "not_found")
                } else {
                    synchronized(state) { route.handle(call, route.path.matchEntire(call.path)!!.groupValues) }
                }
            } catch (e: BadRequest) {
                refuse(400, e.message ?: "bad_request")
            } catch (e: Exception) {
                System.err.println("backend stand-in: ${exchange.requestMethod} ${exchange.requestURI.path}: $e")
                refuse(500, "internal_error")
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = reply.body
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }

        override fun close() {
            http.stop(0)
            pool.shutdownNow()
        }
    }

    private fun tlsContext(): SSLContext {
        val password = "standin"
        val keyStore: KeyStore = buildKeyStore {
            certificate("backend") {
                this.password = password
                domains = HOST_NAMES
                daysValid = 30
            }
        }
        val dir = File(System.getProperty("java.io.tmpdir"), "veldario-backend-standin").apply { mkdirs() }
        val trustFile = File(dir, "truststore.jks")
        keyStore.trustStore(trustFile, password.toCharArray())
        System.setProperty("javax.net.ssl.trustStore", trustFile.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

/** One route: [method] and a whole-path pattern whose groups reach the handler. */
class Route(val method: String, pattern: String, val handle: (Call, List<String>) -> Reply) {
    val path = Regex(pattern)
}

class Reply(
    val status: Int,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap(),
    val contentType: String = "application/json; charset=utf-8",
)

class BadRequest(code: String) : Exception(code)

fun ok(json: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, json.toString().toByteArray(Charsets.UTF_8), headers)

/** The API's error shape: `detail` for the account API, `error` (+ `ok`) for the app routes. */
fun refuse(status: Int, code: String, headers: Map<String, String> = emptyMap()) =
    Reply(
        status,
        """{"ok":false,"error":"$code","detail":"$code","message_en":"$code"}""".toByteArray(Charsets.UTF_8),
        headers,
    )

/** One request as the handlers see it. */
class Call(exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath.let { URLDecoder.decode(it, Charsets.UTF_8) }
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
    val contentType: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    val body: ByteArray = exchange.requestBody.use { it.readBytes() }

    /** The Bearer credential, or null without one. */
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()

    /** The JSON object body; a missing body reads as `{}`, anything else malformed is a 400. */
    fun json(): JsonObject {
        if (body.isEmpty()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject }
            .getOrElse { throw BadRequest("bad_json") }
    }

    /** multipart/form-data parts by name: text fields as strings, files as bytes with a file name. */
    fun parts(): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: throw BadRequest("not_multipart")
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary")
            .drop(1)
            .filterNot { it.startsWith("--") }
            .mapNotNull { raw ->
                val section = raw.removePrefix("\r\n")
                val headerEnd = section.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
                val headers = section.substring(0, headerEnd)
                val content = section.substring(headerEnd + 4).removeSuffix("\r\n")
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                name to Part(content.toByteArray(Charsets.ISO_8859_1), fileName)
            }
            .toMap()
    }
}

class Part(val bytes: ByteArray, val fileName: String?) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()

private val random = SecureRandom()

/** [bytes] random bytes as unpadded base64url. */
fun randomToken(bytes: Int): String {
    val raw = ByteArray(bytes).also(random::nextBytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
}

/** [length] random characters of A-Z and 0-9. */
fun randomCode(length: Int): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
}

fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()
