package com.veldario.vpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json

class VeldarioApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = "https://app.vpn-service.example",
    private val injectedHttpClient: HttpClient? = null,
    private val httpClientEngine: HttpClientEngine? = null,
) : ApiV0Gateway {

    /**
     * An injected client is used as it is, so none of the base URL, timeouts, JSON or success
     * checks below are applied to it.
     */
    val httpClient: HttpClient =
        injectedHttpClient ?: createHttpClient()

    private fun createHttpClient(): HttpClient =
        if (httpClientEngine == null) {
            HttpClient(OkHttp) {
                configureVeldarioClient()
            }
        } else {
            // A supplied engine gets exactly the same configuration as the OkHttp default.
            HttpClient(httpClientEngine) {
                configureVeldarioClient()
            }
        }

    private fun HttpClientConfig<*>.configureVeldarioClient() {
        val apiBaseUrl = VeldarioApiBaseUrl.parse(baseUrl)

        // Non-2xx responses throw instead of reaching body(), so callers never decode an error
        // payload as a response.
        expectSuccess = true
        defaultRequest {
            apiBaseUrl.apply(this)
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 15_000
        }
        install(ContentNegotiation) {
            json(VeldarioJson)
        }
        install(Logging) {
            level = LogLevel.BODY
        }
    }

    override suspend fun me(): ApiV0MeResponse =
        httpClient.get("/api/v0/me").body()

    override suspend fun subscriptions(): ApiV0SubscriptionsResponse =
        httpClient.get("/api/v0/subscriptions").body()

}
