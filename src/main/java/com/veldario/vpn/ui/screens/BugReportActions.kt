package com.veldario.vpn.ui.screens

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.security.MobileAuthTokenShape
import com.veldario.vpn.core.telemetry.TelemetryGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * Builds, validates and submits bug reports.
 *
 * Messages and contact handles are rejected when redaction would change them
 * or when they contain config material. A dedup key derived from
 * (installId, category, trimmed message) is carried in the request body.
 */
object BugReportActions {
    const val CATEGORY_CONNECTION = "connection"
    const val CATEGORY_SPEED = "speed"
    const val CATEGORY_BILLING = "billing"
    const val CATEGORY_ACCOUNT = "account"
    const val CATEGORY_OTHER = "other"
    const val DEFAULT_CATEGORY = CATEGORY_OTHER

    /** Allowed categories. */
    val CATEGORIES = listOf(
        CATEGORY_CONNECTION,
        CATEGORY_SPEED,
        CATEGORY_BILLING,
        CATEGORY_ACCOUNT,
        CATEGORY_OTHER,
    )

    /**
     * Return the trimmed message only if it is not blank, is unchanged by
     * redaction and contains no config material.
     */
    internal fun validatedMessage(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        val redacted = VeldarioRedactor.redact(trimmed)
        // Any change by redaction means the text holds something the redactor masks, so the whole
        // message is refused rather than sent redacted.
        if (redacted != trimmed) return null
        if (MobileAuthTokenShape.containsConfigMaterial(trimmed)) return null
        return trimmed
    }

    /** Return an optional contact handle only if it is safe to send to support. */
    internal fun validatedContactHandle(value: String): String? {
        val trimmed = value.trim()
        // An empty handle returns "" rather than null, so null always means rejected and "" means
        // no handle was given.
        if (trimmed.isEmpty()) return ""
        val redacted = VeldarioRedactor.redact(trimmed)
        if (redacted != trimmed) return null
        if (MobileAuthTokenShape.containsConfigMaterial(trimmed)) return null
        return trimmed
    }

    /** Normalize a category to one of the allowed values. */
    internal fun normalizeCategory(category: String): String {
        val normalized = category.trim().lowercase(Locale.US)
        // Unknown or empty categories become "other"; " Speed " becomes "speed".
        return CATEGORIES.firstOrNull { it == normalized } ?: DEFAULT_CATEGORY
    }

    /**
     * Stable client dedup key: SHA-256 of (install, category, message),
     * hex-encoded, so the key stays the same across resubmits.
     */
    internal fun dedupKey(installId: String, category: String, message: String): String {
        val inst = installId.trim().ifBlank { "unknown" }
        // U+001F between fields keeps ("ab", "c") and ("a", "bc") from hashing the same basis.
        val basis = listOf(inst, normalizeCategory(category), message.trim())
            .joinToString("\u001F")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(basis.toByteArray(Charsets.UTF_8))
        // Masking with 0xFF turns the signed byte into 0..255 so each byte gives exactly two hex
        // digits, e.g. -1 gives "ff".
        val hex = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
        // First 40 hex chars of the digest.
        return "bug_" + hex.take(40)
    }

    /**
     * Build the validated body. Fails closed (returns null) if the message or
     * the contact handle does not pass validation.
     */
    internal fun buildRequest(
        installId: String,
        category: String,
        message: String,
        contactHandle: String,
        appVersion: String,
        appEnvironment: String,
        androidSdk: Int,
        deviceModel: String,
        diagnosticsOptin: Boolean,
    ): BugReportRequest? {
        val trimmed = validatedMessage(message) ?: return null
        // A blank handle passes here and is then sent as null.
        val safeHandle = validatedContactHandle(contactHandle) ?: return null
        val cat = normalizeCategory(category)
        // Uses the same "unknown" fallback as dedupKey, so the sent installId matches the hashed
        // one.
        val inst = installId.trim().ifBlank { "unknown" }
        val dedup = dedupKey(inst, cat, trimmed)
        return BugReportRequest(
            dedupKey = dedup,
            installId = inst,
            category = cat,
            message = trimmed,
            contactHandle = safeHandle.ifBlank { null },
            appVersion = appVersion,
            appEnvironment = appEnvironment,
            androidSdk = androidSdk,
            deviceModel = deviceModel,
            diagnosticsOptin = diagnosticsOptin,
        )
    }

    private val json = Json {
        encodeDefaults = true
        // A null contactHandle is left out of the body instead of being written as null.
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /** Render the request as a JSON body. */
    internal fun encode(request: BugReportRequest): String =
        json.encodeToString(BugReportRequest.serializer(), request)

    /** Resolve the bug-report endpoint. */
    internal fun endpoint(): String {
        // trimEnd keeps the joined path from holding a double slash.
        val base = "https://app.vendor.example".trimEnd('/')
        return "$base/api/v0/app/bug-report"
    }

    /**
     * Transmit the validated request. Returns false without calling the
     * backend when the brand has no main-app feeds or the telemetry gate
     * refuses the endpoint. Success is signalled by a 2xx; no body is parsed.
     */
    internal suspend fun submit(
        request: BugReportRequest,
        endpoint: String = endpoint(),
    ): Boolean = withContext(Dispatchers.IO) {
        // Both gates run before any connection is opened, so a refusal sends nothing.
        if (!AppBrand.current.mainAppFeeds) return@withContext false
        if (!TelemetryGate.allows(endpoint)) return@withContext false
        val body = encode(request)
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // Failures on write or response all map to false, and disconnect runs either way.
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            code in 200..299
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }
}
