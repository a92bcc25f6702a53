package com.veldario.vpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class VeldarioApiClient(private val httpClient: HttpClient) : ApiV0Gateway {
    /**
     * The path is relative, so the HttpClient must supply the host.
     */
    override suspend fun supportTickets(): ApiV0SupportTicketsResponse =
        httpClient.get("/api/v0/support/tickets").body()

    override suspend fun resellerSummary(): ApiV0ResellerSummaryResponse =
        httpClient.get("/api/v0/reseller/summary").body()

    override suspend fun refreshSubscription(subscriptionId: String): ApiV0ServiceActionResponse {
        val normalizedSubscriptionId = normalizeApiRequestIdentifier(
            subscriptionId,
            "subscription id",
        )
        // Only the normalized id goes into the path; the raw caller string never reaches the URL.
        return httpClient.post(ApiContract.refreshSubscription(normalizedSubscriptionId)) {
            // The JSON content type lets the client serialize ServiceRefreshRequest.
            contentType(ContentType.Application.Json)
            setBody(ServiceRefreshRequest())
        }.body()
    }
}
