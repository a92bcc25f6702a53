package com.veldario.vpn.core.network

import com.veldario.vpn.core.model.ReceiptAttachment
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class VeldarioApiClient(
    private val httpClient: HttpClient,
) : ApiV0Gateway {

    override suspend fun revokeMobileSession(): ApiV0MobileSessionRevokeResponse =
        httpClient.post("/api/v0/mobile/session/revoke").body()

    override suspend fun createInvoice(subscriptionId: String): ApiV0InvoiceResponse =
        httpClient.post("/api/v0/invoices") {
            // The JSON content type selects the format used to serialize CreateInvoiceRequest.
            contentType(ContentType.Application.Json)
            setBody(CreateInvoiceRequest(normalizeApiRequestIdentifier(subscriptionId, "subscription id")))
        }.body()

    override suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): ApiV0PaymentResponse =
        httpClient.post(ApiContract.uploadReceipt(normalizeApiRequestIdentifier(paymentId, "payment id"))) {
            // MultiPartFormDataContent supplies its own multipart/form-data content type with the
            // boundary, so no contentType call is made here.
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("receipt_label", receipt.label)
                        append(
                            key = "receipt",
                            value = receipt.bytes,
                            headers = Headers.build {
                                append(HttpHeaders.ContentType, receipt.mimeType)
                                append(
                                    HttpHeaders.ContentDisposition,
                                    multipartFileContentDisposition("receipt", receipt.fileName),
                                )
                            },
                        )
                    }
                )
            )
        }.body()
}
