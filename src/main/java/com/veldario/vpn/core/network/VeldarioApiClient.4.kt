package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

class VeldarioApiClient(
    private val httpClient: HttpClient,
) : ApiV0Gateway {

    override suspend fun notificationReadState(scope: String, limit: Int): ApiV0NotificationReadStateResponse =
        httpClient.get("/api/v0/notifications/read-state") {
            parameter("scope", normalizeNotificationScope(scope))
            // Out-of-range limits are clamped rather than rejected, so 0 is sent as 1 and 1000 as
            // 500.
            parameter("limit", limit.coerceIn(1, 500))
        }.body()

    override suspend fun appBroadcastNotifications(limit: Int): ApiV0NotificationsResponse {
        // Only brands with main-app feeds may call the app feed endpoints.
        check(AppBrand.current.mainAppFeeds) { "main-app feed" }
        return httpClient.get("/api/v0/app/notifications") {
            parameter("platform", "android")
            // The app feed caps lower, so a request for 200 sends 50.
            parameter("limit", limit.coerceIn(1, 50))
        }.body()
    }

    override suspend fun appAds(placement: String): ApiV0AppAdsResponse {
        // Throws IllegalStateException before any request goes out.
        check(AppBrand.current.mainAppFeeds) { "main-app feed" }
        return httpClient.get("/api/v0/app/ads") {
            parameter("platform", "android")
            parameter("placement", placement)
        }.body()
    }

}
