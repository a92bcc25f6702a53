package com.veldario.vpn.core.network

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class VeldarioApiClient internal constructor(
    private val tokenProvider: () -> String?,
    private val httpClient: HttpClient,
) : ApiV0Gateway {

    override suspend fun supportTicketThread(ticketId: String): ApiV0SupportTicketThreadResponse {
        // The ticket id is normalized before it becomes part of the request path.
        val normalizedTicketId = normalizeApiRequestIdentifier(ticketId, "ticket id")
        return httpClient.get(ApiContract.supportTicketMessages(normalizedTicketId)).body()
    }

    private suspend fun postSupportReply(
        path: String,
        message: String,
    ): ApiV0SupportTicketThreadResponse =
        httpClient.post(path) {
            contentType(ContentType.Application.Json)
            setBody(SupportTicketReplyRequest(message, "connection"))
        }.body()

    // Sets up base URL, bearer auth, timeouts, JSON and logging for the API client.
    private fun HttpClientConfig<*>.configureVeldarioClient() {
        val apiBaseUrl = VeldarioApiBaseUrl.fromBuildConfig()
        defaultRequest {
            url { apiBaseUrl.applyTo(this) }
            // This block runs for each request, so the current token is read every time; when
            // mobileSessionBearerToken returns null, no Authorization header is sent.
            mobileSessionBearerToken(
                tokenProvider.invoke(),
            )?.let { bearerAuth(it) }
        }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown response fields are skipped rather than failing decoding, and null
                    // properties are left out of encoded bodies.
                    ignoreUnknownKeys = true
                    explicitNulls = false
                },
            )
        }
        install(Logging) {
            level = LogLevel.INFO
            logger =
                object : Logger {
                    override fun log(message: String) {
                        // Release builds drop every log line; at INFO level only request lines and
                        // response status are logged, never headers or bodies.
                        if (BuildConfig.DEBUG) {
                            Log.d("VeldarioApi", message)
                        }
                    }
                }
        }
    }
}
