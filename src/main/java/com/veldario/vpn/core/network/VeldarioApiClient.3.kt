package com.veldario.vpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

class VeldarioApiClient(
    private val httpClient: HttpClient,
) : ApiV0Gateway {

    override suspend fun payment(id: String): ApiV0PaymentResponse {
        // The id is normalized before ApiContract builds the request path from it.
        val normalizedId = normalizeApiRequestIdentifier(id, "payment id")
        return httpClient.get(ApiContract.payment(normalizedId)).body()
    }

    override suspend fun paymentInstructions(paymentId: String): ApiV0PaymentInstructionsResponse {
        // Same normalization as payment, so both calls accept identical id forms.
        val normalizedPaymentId = normalizeApiRequestIdentifier(paymentId, "payment id")
        return httpClient.get(ApiContract.paymentInstructions(normalizedPaymentId)).body()
    }

    override suspend fun walletLedger(
        limit: Int,
        beforeId: String?,
    ): ApiV0WalletLedgerResponse =
        getWalletLedger("/api/v0/wallet/ledger", limit, beforeId)

    /**
     * A limit of 0 or below is sent as 1 and 250 as 100, so out-of-range limits are clamped rather
     * than rejected.
     */
    override suspend fun notifications(
        scope: String,
        limit: Int,
    ): ApiV0NotificationsResponse =
        httpClient.get("/api/v0/notifications") {
            parameter("scope", normalizeNotificationScope(scope))
            // The server accepts between 1 and 100 notifications per page.
            parameter("limit", limit.coerceIn(1, 100))
        }.body()

}
