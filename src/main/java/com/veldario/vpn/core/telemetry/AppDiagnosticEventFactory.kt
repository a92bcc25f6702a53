/*
 * Turns raw diagnostic inputs into an AppDiagnosticEvent whose text has been redacted, trimmed and
 * capped per field. `of` is the only entry point. Every text value first goes through `safeText`.
 * Required fields then fall back to "unknown" and optional ones to null. Message and detail also
 * pass through `safeDroppable`, which drops anything `MobileAuthTokenShape` flags. Event type and
 * severity are lowercased and checked against fixed sets, falling back to `DiagnosticEvents.OTHER`
 * and "info".
 */
package com.veldario.vpn.core.telemetry

import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.security.MobileAuthTokenShape
import kotlin.ranges.coerceAtLeast

/** Builds a sanitized [AppDiagnosticEvent] with size limits and redaction applied. */
object AppDiagnosticEventFactory {
    /**
     * These caps are applied after redaction and trimming, so they bound the stored length, not
     * the raw input length.
     */
    private const val MAX_INSTALL_ID_LENGTH = 64
    private const val MAX_MESSAGE_LENGTH = 512
    private const val MAX_DETAIL_LENGTH = 2000
    private const val MAX_PHASE_LENGTH = 32
    private const val MAX_VERSION_LENGTH = 48
    private const val MAX_ENV_LENGTH = 24
    private const val MAX_DEVICE_LENGTH = 96
    private const val MAX_NETWORK_LENGTH = 24

    /**
     * Required text fields that come out blank after cleaning become "unknown"; optional ones
     * become null. A negative androidSdk is clamped to 0.
     */
    @Suppress("LongParameterList")
    fun of(
        eventType: String,
        severity: String,
        installId: String,
        appVersion: String,
        appEnvironment: String,
        androidSdk: Int,
        deviceModel: String,
        occurredAtMillis: Long,
        message: String? = null,
        detail: String? = null,
        connectionPhase: String? = null,
        networkType: String? = null,
    ): AppDiagnosticEvent =
        AppDiagnosticEvent(
            installId = safeText(installId, MAX_INSTALL_ID_LENGTH).ifBlank { "unknown" },
            eventType = normalizeEventType(eventType),
            severity = normalizeSeverity(severity),
            message = safeDroppable(message, MAX_MESSAGE_LENGTH),
            detail = safeDroppable(detail, MAX_DETAIL_LENGTH),
            connectionPhase = connectionPhase?.let { safeText(it, MAX_PHASE_LENGTH) }?.ifBlank { null },
            appVersion = safeText(appVersion, MAX_VERSION_LENGTH).ifBlank { "unknown" },
            appEnvironment = safeText(appEnvironment, MAX_ENV_LENGTH).ifBlank { "unknown" },
            androidSdk = androidSdk.coerceAtLeast(0),
            deviceModel = safeText(deviceModel, MAX_DEVICE_LENGTH).ifBlank { "unknown" },
            networkType = networkType?.let { safeText(it, MAX_NETWORK_LENGTH) }?.ifBlank { null },
            schema = 1,
            occurredAtMillis = occurredAtMillis,
        )

    /**
     * Example: " Connect_Error " becomes "connect_error", which is in `DiagnosticEvents.ALL` and
     * is kept; "timeout" is not in the set and becomes "other".
     */
    private fun normalizeEventType(value: String): String {
        val normalized = value.trim().lowercase()
        return if (normalized in DiagnosticEvents.ALL) normalized else DiagnosticEvents.OTHER
    }

    /**
     * `DiagnosticSeverity.ALL` decides which lowercased values pass; anything else, including a
     * blank string, becomes "info".
     */
    private fun normalizeSeverity(value: String): String {
        val normalized = value.trim().lowercase()
        return if (normalized in DiagnosticSeverity.ALL) normalized else "info"
    }

    private fun safeDroppable(
        value: String?,
        maxLength: Int,
    ): String? {
        // A null value, or one that is blank after redaction and trimming, returns null before the
        // config-material check runs.
        val cleaned = value?.let { safeText(it, maxLength) }?.ifBlank { null } ?: return null
        return if (MobileAuthTokenShape.containsConfigMaterial(cleaned)) {
            // Even after redaction, refuse to store config-shaped strings.
            null
        } else {
            cleaned
        }
    }

    /**
     * Redaction runs on the whole input before truncation, so a secret straddling the cap is
     * removed whole rather than cut and left partly visible; IP redaction then runs on the already
     * redacted text.
     */
    private fun safeText(
        value: String,
        maxLength: Int,
    ): String =
        VeldarioRedactor.redactIps(
            VeldarioRedactor.redact(value),
        ).trim().take(maxLength)
}
