package com.veldario.vpn.core.network

import com.veldario.vpn.core.model.SupportAttachment
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class VeldarioApiClient(
    private val httpClient: HttpClient
) : ApiV0Gateway {
    override suspend fun createSupportTicket(
        request: SupportTicketCreateRequest,
        screenshot: SupportAttachment?
    ): ApiV0SupportTicketResponse {
        // Normalize once before branching so the JSON and multipart paths send the same field
        // values.
        val normalizedRequest = normalizeSupportTicketCreateRequest(request)
        // The same endpoint takes both forms: with a screenshot the ticket goes as multipart form
        // data, without one as a JSON body.
        if (screenshot != null) {
            return createSupportTicketWithScreenshot(normalizedRequest, screenshot)
        }
        return httpClient
            .post("/api/v0/support/tickets") {
                contentType(ContentType.Application.Json)
                setBody(normalizedRequest)
            }
            .body()
    }

    private suspend fun createSupportTicketWithScreenshot(
        request: SupportTicketCreateRequest,
        screenshot: SupportAttachment
    ): ApiV0SupportTicketResponse {
        val multipart = MultiPartFormDataContent(
            formData {
                append("subscription_id", request.subscriptionId)
                append("city_or_operator", request.cityOrOperator)
                append("client_app", request.clientApp)
                append("error_type", request.errorType)
                append("note", request.note)
                append("screenshot_label", screenshot.label)
                append(
                    key = "screenshot",
                    value = screenshot.bytes,
                    headers = Headers.build {
                        append(HttpHeaders.ContentType, screenshot.mimeType)
                        // The file-style disposition with a file name marks this part as an
                        // uploaded file, not a text field.
                        append(
                            HttpHeaders.ContentDisposition,
                            multipartFileContentDisposition("screenshot", screenshot.fileName)
                        )
                    }
                )
            }
        )
        // No content type is set here because the multipart body supplies its own, including the
        // part boundary.
        return httpClient.post("/api/v0/support/tickets") {
            setBody(multipart)
        }.body()
    }

    override suspend fun replySupportTicket(
        ticketId: String,
        message: String
    ): ApiV0SupportTicketThreadResponse {
        // The ticket id is normalized before it is placed into the request path.
        val normalizedTicketId = normalizeApiRequestIdentifier(ticketId, "ticket id")
        val normalizedMessage = normalizeRequiredApiText(message, "reply message")
        return postSupportReply(ApiContract.supportTicketMessages(normalizedTicketId), normalizedMessage)
    }
}
