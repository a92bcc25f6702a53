package com.veldario.vpn.core.network

import com.veldario.vpn.core.security.MobileAuthInputShape
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class VeldarioApiClient(
    private val httpClient: HttpClient,
) : ApiV0Gateway {

    override suspend fun requestTelegramSession(initData: String): MobileSessionResponse {
        // Input is normalized before sending, so the server always receives one canonical form.
        val normalizedInitData = MobileAuthInputShape.normalizeTelegramInitData(initData)
        // Paths are relative, so httpClient must supply the host.
        val response = httpClient.post("/api/v0/mobile/session/telegram") {
            // The JSON content type lets the client's content negotiation serialize the request
            // object.
            contentType(ContentType.Application.Json)
            setBody(TelegramSessionRequest(initData = normalizedInitData))
        }

        return response.body()
    }

    override suspend fun requestEmailMagicLink(email: String): ApiV0MobileSessionEmailLinkResponse {
        val normalizedEmail = MobileAuthInputShape.normalizeLinkedEmail(email)
        val response = httpClient.post("/api/v0/mobile/session/email-link") {
            contentType(ContentType.Application.Json)
            setBody(EmailMagicLinkRequest(email = normalizedEmail))
        }

        return response.body()
    }

    override suspend fun verifyEmailSession(token: String): MobileSessionResponse {
        val normalizedToken = MobileAuthInputShape.normalizeEmailVerificationToken(token)
        // The token goes out as a query parameter, which Ktor URL-encodes, so this GET sets no
        // body or content type.
        val response = httpClient.get("/api/v0/mobile/session/email/verify") {
            parameter("token", normalizedToken)
        }

        return response.body()
    }
}
