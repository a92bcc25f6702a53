package com.veldario.vpn.core.supportinbox

import java.security.SecureRandom
import java.util.Base64

/**
 * Key helpers. A key is 256 bits from a CSPRNG, base64url without padding
 * (43 chars).
 */
object ReplyKeys {
    private val random = SecureRandom()
    // Exactly 43 chars from the base64url alphabet (no padding). The match
    // anchors to the WHOLE string (^...$), so a key followed by a newline or
    // other junk is rejected.
    private val KEY_SHAPE = Regex("^[A-Za-z0-9_-]{43}$")

    fun newKey(): String {
        // 32 bytes is 256 bits, and 256 / 6 rounds up to 43 unpadded base64 chars.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun isValid(key: String?): Boolean = key != null && KEY_SHAPE.matches(key)

    /**
     * Keep a thread id only if it is a plain token: after trimming, 1 to 40
     * characters, each a letter, digit, `-`, `_` or `.`. Anything else (such as
     * a `/`, whitespace or control characters) is rejected.
     */
    fun safeThreadId(value: String?): String? {
        // Surrounding whitespace is trimmed off and the trimmed form is returned.
        val v = value?.trim() ?: return null
        if (v.isEmpty() || v.length > 40) return null
        // isLetterOrDigit also accepts non-ASCII letters and digits, so thread ids are not limited
        // to ASCII.
        return if (v.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }) v else null
    }
}
