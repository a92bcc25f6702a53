package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.network.VeldarioRedactor

object XrayRuntimeLog {
    private const val MAX_MESSAGE_LENGTH = 240

    /**
     * Formats a runtime status callback line for diagnostic logs after applying
     * the shared redaction policy. Raw Xray callback text must never be logged.
     */
    fun statusLine(status: Long, message: String?): String {
        // Redacting before truncating keeps the cut at 240 from splitting a secret the redactor
        // would otherwise match.
        val safeMessage = VeldarioRedactor.redact(message.orEmpty()).take(MAX_MESSAGE_LENGTH)
        // Text that redacts to blank is dropped, leaving only the status.
        return if (safeMessage.isBlank()) {
            "core status=$status"
        } else {
            "core status=$status message=$safeMessage"
        }
    }
}
