package com.veldario.vpn.core.bugreport

import java.security.MessageDigest

import kotlinx.serialization.json.Json

/** Shared Json for bug-report (de)serialisation. Encodes defaults so default-valued
 *  fields are always present; explicitNulls = false omits absent optionals;
 *  ignoreUnknownKeys tolerates unknown fields when decoding. */
val bugReportJson: Json = Json {
    encodeDefaults = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

/**
 * SHA-256 hex of the opaque token in a subscription URL (the path segment
 * after `/sub/`). Returns null without a parseable token.
 */
fun subscriptionRef(subscriptionUrl: String?): String? {
    val url = subscriptionUrl?.trim().orEmpty()
    val at = url.indexOf("/sub/")
    if (at < 0) return null
    // Query strings and fragments never reach the hash.
    val token = url.substring(at + "/sub/".length).takeWhile { it != '/' && it != '?' && it != '#' }.trim()
    if (token.isEmpty()) return null
    return MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }
}

/**
 * The last `maxBytes` (UTF-8) of [text], trimmed to start after the first
 * newline so the surviving prefix is a clean line. Returns [text] unchanged if
 * already within budget.
 */
fun tailWithin(text: String, maxBytes: Int): String {
    val bytes = text.toByteArray()
    if (bytes.size <= maxBytes) return text
    // A cut through a multi-byte character decodes to a replacement character; dropping up to the
    // first newline usually removes it.
    val tailStr = String(bytes, bytes.size - maxBytes, maxBytes)
    val firstNewline = tailStr.indexOf('\n')
    // A newline as the last character is kept, since cutting there would leave nothing. Example:
    // "abc\nde\nf" with maxBytes 5 gives "\nde\nf", then "de\nf".
    return if (firstNewline in 0 until tailStr.length - 1) {
        tailStr.substring(firstNewline + 1)
    } else {
        tailStr
    }
}
