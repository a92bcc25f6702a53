package com.veldario.vpn.core.network

import com.veldario.vpn.core.security.MobileAuthTokenShape

private val UNSAFE_MULTIPART_FIELD_CHAR = Regex("[^A-Za-z0-9_-]")

private val UNSAFE_MULTIPART_FILE_NAME_CHAR = Regex("[^A-Za-z0-9._-]")

private const val MAX_MULTIPART_FIELD_NAME_LENGTH = 64

private const val MAX_MULTIPART_FILE_NAME_LENGTH = 96

private const val API_CONNECT_TIMEOUT_MS = 15_000L

private const val API_SOCKET_TIMEOUT_MS = 30_000L

internal fun normalizeNotificationScope(scope: String): String {
    return normalizeApiRequestIdentifier(scope, "notification scope")
}

internal fun normalizeApiRequestIdentifier(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.isNotBlank()) { "$label is required" }
    // The failure message names only the label and never echoes the value.
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

internal fun normalizeOptionalApiRequestIdentifier(
    value: String?,
    label: String,
): String? {
    // Null or blank input means "absent" and yields null rather than throwing.
    val normalized = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

internal fun normalizeSupportTicketCreateRequest(
    request: SupportTicketCreateRequest,
): SupportTicketCreateRequest {
    return SupportTicketCreateRequest(
        subscriptionId = normalizeApiRequestIdentifier(request.subscriptionId, "subscription id"),
        cityOrOperator = normalizeRequiredApiText(request.cityOrOperator, "city or operator"),
        clientApp = normalizeRequiredApiText(request.clientApp, "client app"),
        errorType = normalizeRequiredApiText(request.errorType, "error type"),
        note = normalizeOptionalApiText(request.note, "support note"),
    )
}

internal fun normalizeRequiredApiText(value: String, label: String): String {
    val normalized = value.trim()
    require(normalized.isNotBlank()) { "$label is required" }
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

/**
 * Unlike the required variant, an empty result is allowed and returned as "".
 */
private fun normalizeOptionalApiText(value: String, label: String): String {
    val normalized = value.trim()
    require(!MobileAuthTokenShape.containsConfigMaterial(normalized)) { "$label is invalid" }
    return normalized
}

/**
 * Null or blank yields null. Non-blank text of the wrong shape throws IllegalArgumentException
 * instead.
 */
fun mobileSessionBearerToken(token: String?): String? {
    val normalized = token?.trim()?.takeIf { it.isNotBlank() } ?: return null
    require(MobileAuthTokenShape.looksLikeMobileSessionToken(normalized)) {
        "invalid mobile session token"
    }
    return normalized
}

fun multipartFileContentDisposition(
    fieldName: String,
    fileName: String,
): String {
    // Characters outside letters, digits, `_` and `-` become `_`, and `_` is then trimmed from
    // both ends. For example, "my field!" becomes "my_field". An empty result falls back to
    // "file", and the length is capped at 64.
    val safeFieldName = fieldName
        .replace(UNSAFE_MULTIPART_FIELD_CHAR, "_")
        .trim('_')
        .ifBlank { "file" }
        .take(MAX_MULTIPART_FIELD_NAME_LENGTH)
    // A file name that carries config material is dropped whole, so no part of it reaches the
    // header.
    val safeFileName =
        if (MobileAuthTokenShape.containsConfigMaterial(fileName)) {
            "attachment.bin"
        } else {
            // Only the last path segment is kept, split on either separator. For example,
            // "C:\docs\a b.txt" becomes "a_b.txt".
            fileName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .replace(UNSAFE_MULTIPART_FILE_NAME_CHAR, "_")
                .trim('_')
                .ifBlank { "attachment.bin" }
                .take(MAX_MULTIPART_FILE_NAME_LENGTH)
        }
    // Neither value can contain a quote, so both can be quoted without escaping.
    return "form-data; name=\"$safeFieldName\"; filename=\"$safeFileName\""
}
