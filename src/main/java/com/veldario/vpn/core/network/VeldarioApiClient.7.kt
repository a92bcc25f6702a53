package com.veldario.vpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

class VeldarioApiClient(
    private val httpClient: HttpClient
) : ApiV0Gateway {
    override suspend fun stopSubscription(subscriptionId: String): ApiV0ServiceActionResponse {
        // Only the normalized id goes into the request path. The raw argument is never sent.
        val normalizedSubscriptionId = normalizeApiRequestIdentifier(subscriptionId, "subscription id")
        val response = httpClient.post {
            url(ApiContract.stopSubscription(normalizedSubscriptionId))
            contentType(ContentType.Application.Json)
            setBody(ServiceStopRequest())
        }
        // The body type is taken from the declared return type, so changing that type changes how
        // the response is decoded.
        return response.body()
    }

    override suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean
    ): ApiV0ServiceActionResponse {
        // Only the normalized URL, never the raw argument, goes into the request body.
        val normalizedUrl = normalizeServiceImportReference(subscriptionUrl)
        // A blank nickname is sent as absent.
        val normalizedNickname = nickname?.trim()?.takeIf { it.isNotBlank() }
        val response = httpClient.post {
            url("/api/v0/subscriptions/import")
            contentType(ContentType.Application.Json)
            setBody(ServiceImportRequest(normalizedUrl, normalizedNickname, transferConsent))
        }
        return response.body()
    }
}
