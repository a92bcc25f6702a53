package com.veldario.vpn.core.network

fun telegramUsername(raw: String): String? {
    val value = raw.trim().removePrefix("@")
    // Only one leading @ is dropped; then 3 to 32 ASCII letters, digits or underscores, else null.
    return value.takeIf { it.matches(Regex("^[A-Za-z0-9_]{3,32}$")) }
}

/**
 * Trims again after take(32), since the cut can leave trailing space; blank gives null.
 */
fun telegramFirstName(raw: String): String? {
    val value = raw
        .filterNot { char -> char.isISOControl() || char.category == CharCategory.FORMAT }
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(32)
        .trim()
    return value.takeIf { it.isNotEmpty() }
}
