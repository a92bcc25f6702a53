package com.veldario.vpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url

/**
 * Each gateway call is one GET; body() decodes the response into the method's declared return
 * type.
 */
class VeldarioApiClient(
    private val httpClient: HttpClient,
) : ApiV0Gateway {
    override suspend fun subscription(id: String): ApiV0SubscriptionResponse =
        httpClient.get {
            // The id is normalized before ApiContract builds the URL, never passed raw.
            url(ApiContract.subscription(id.normalizeApiRequestIdentifier("subscription id")))
        }.body()

    override suspend fun vpnProfile(id: String): ApiV0VpnProfileResponse =
        httpClient.get {
            url(ApiContract.vpnProfile(id.normalizeApiRequestIdentifier("subscription id")))
        }.body()

    override suspend fun invoice(id: String): ApiV0InvoiceResponse =
        httpClient.get {
            url(ApiContract.invoice(id.normalizeApiRequestIdentifier("invoice id")))
        }.body()

}
