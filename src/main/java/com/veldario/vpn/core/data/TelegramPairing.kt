package com.veldario.vpn.core.data

import kotlinx.serialization.Serializable

/**
 * One pending Telegram pairing: the ticket the server issued and the monotonic time
 * ([anchorElapsedMillis]) at which its [expiresInSeconds] was counted from.
 */
@Serializable
data class TelegramPairing(
    val code: String,
    val displayCode: String,
    val secret: String,
    val startPayload: String,
    val expiresInSeconds: Long,
    val anchorElapsedMillis: Long,
) {
    /** Every part the pairing flow sends or shows is present, and the code has not already expired. */
    fun isWellFormed(): Boolean =
        code.isNotBlank() && displayCode.isNotBlank() && secret.isNotBlank() &&
            startPayload.isNotBlank() && expiresInSeconds > 0

    /** Seconds left at [nowElapsedMillis]; never negative. */
    fun remainingSeconds(nowElapsedMillis: Long): Long {
        val elapsedSeconds = (nowElapsedMillis - anchorElapsedMillis).coerceAtLeast(0) / 1_000
        return (expiresInSeconds - elapsedSeconds).coerceAtLeast(0)
    }

    /** Code, secret and payload are left out of logs. */
    override fun toString(): String =
        "TelegramPairing(code=[redacted], secret=[redacted], expiresInSeconds=$expiresInSeconds)"
}
