package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class VeldarioApiClient(
    private val httpClient: HttpClient,
) : ApiV0Gateway {

    override suspend fun recordAppEvent(
        kind: String,
        dedupKey: String,
        event: String,
    ) {
        // When the current brand has mainAppFeeds off, this returns without any request and
        // without an error.
        if (!AppBrand.current.mainAppFeeds) return
        // The response body is never read here.
        httpClient.preparePost("/api/v0/app/events") {
            contentType(ContentType.Application.Json)
            setBody(
                AppEventRequest(
                    kind = kind,
                    dedupKey = dedupKey,
                    event = event,
                ),
            )
        }.execute()
    }

    override suspend fun updateNotificationReadState(
        scope: String,
        notificationIds: List<String>,
        read: Boolean,
    ): ApiV0NotificationReadStateResponse =
        httpClient.preparePost("/api/v0/notifications/read-state") {
            contentType(ContentType.Application.Json)
            // Scope and ids are normalized before they are sent.
            setBody(
                NotificationReadStateRequest(
                    scope = scope.normalizeNotificationScope(),
                    ids = notificationIds.normalizeNotificationReadStateIds(),
                    read = read,
                ),
            )
        }.execute().body()

    private suspend fun getWalletLedger(
        path: String,
        limit: Int,
        beforeId: String?,
    ): ApiV0WalletLedgerResponse {
        val normalizedBeforeId =
            beforeId.normalizeOptionalApiRequestIdentifier(
                fieldName = "wallet ledger cursor",
            )
        return httpClient.prepareGet(path) {
            // The page size is clamped to 1..100, so a limit of 0 is sent as 1 and 500 as 100.
            parameter("limit", limit.coerceIn(1, 100))
            // before_id is sent only when the normalized cursor is non-null; otherwise the first
            // page is requested.
            normalizedBeforeId?.let { parameter("before_id", it) }
        }.execute().body()
    }
}
