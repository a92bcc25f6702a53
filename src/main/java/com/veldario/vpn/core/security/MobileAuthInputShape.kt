/*
 * Validates and normalizes sign-in input: Telegram init data, a linked email and an email
 * verification token. Each public normalizer trims its input and checks it with require. It
 * returns the trimmed value or throws IllegalArgumentException. Telegram init data first goes
 * through unwrapTelegramInitData, which may pull the payload out of a URL query or a single
 * wrapper pair. The payload is then parsed into a parameter map and must have a hash, a numeric
 * auth_date and at least one identity key.
 */
package com.veldario.vpn.core.security

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object MobileAuthInputShape {
    /**
     * The length limit is checked after unwrapping, so a long URL wrapper passes if the payload
     * extracted from it fits.
     */
    private const val MAX_TELEGRAM_INIT_DATA_LENGTH = 8192
    private const val MIN_TELEGRAM_HASH_LENGTH = 8
    private const val MAX_LINKED_EMAIL_LENGTH = 254

    private val TELEGRAM_INIT_DATA_WRAPPER_KEYS = setOf(
        "init_data",
        "initData",
        "telegram_init_data",
        "tgWebAppData",
    )

    private val TELEGRAM_IDENTITY_KEYS = setOf(
        "query_id",
        "user",
        "receiver",
        "chat_instance",
    )

    /**
     * Requires a local part, an @ and at least two dot-separated domain labels, each 1 to 63
     * characters that start and end with a letter or digit.
     */
    private val LINKED_EMAIL = Regex(
        "^[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+\$",
    )

    fun normalizeTelegramInitData(initData: String): String {
        val normalized = unwrapTelegramInitData(initData.trim())
        require(
            normalized.length <= MAX_TELEGRAM_INIT_DATA_LENGTH &&
                !MobileAuthTokenShape.containsConfigMaterial(normalized) &&
                looksLikeTelegramInitData(normalized),
        ) { "telegram init data is invalid" }
        return normalized
    }

    fun normalizeLinkedEmail(email: String): String {
        val normalized = email.trim()
        require(normalized.length <= MAX_LINKED_EMAIL_LENGTH && LINKED_EMAIL.matches(normalized)) {
            "linked email is required"
        }
        return normalized
    }

    fun normalizeEmailVerificationToken(token: String): String {
        val normalized = token.trim()
        require(MobileAuthTokenShape.looksLikeEmailVerificationToken(normalized)) {
            "invalid email verification token"
        }
        return normalized
    }

    // Accepts either a URL whose query carries the init data, a single "wrapperKey=<encoded>" pair, or raw init data.
    private fun unwrapTelegramInitData(value: String): String {
        if (value.isBlank()) return value
        val fromUri = runCatching { URI(value) }
            .getOrNull()
            ?.rawQuery
            ?.let { parameterValues(it, TELEGRAM_INIT_DATA_WRAPPER_KEYS).firstOrNull() }
        if (!fromUri.isNullOrBlank()) return fromUri.trim()

        // For example, "tgWebAppData=query_id%3D1" splits at the first '=' only, and its remainder
        // decodes to "query_id=1"; an undecodable remainder becomes "" and later fails validation.
        if (value.substringBefore('=', "") in TELEGRAM_INIT_DATA_WRAPPER_KEYS) {
            return value.substringAfter('=', "").decodeOrNull().orEmpty().trim()
        }

        return value
    }

    private fun looksLikeTelegramInitData(value: String): Boolean {
        val parameters = parameterMap(value) ?: return false
        val hash = parameters["hash"].orEmpty()
        val authDate = parameters["auth_date"].orEmpty()
        // auth_date also needs isNotBlank, because all returns true on an empty string.
        return hash.length >= MIN_TELEGRAM_HASH_LENGTH &&
            authDate.all(Char::isDigit) &&
            authDate.isNotBlank() &&
            TELEGRAM_IDENTITY_KEYS.any { key -> parameters[key].orEmpty().isNotBlank() }
    }

    // Returns null on undecodable parts or duplicate keys.
    private fun parameterMap(value: String): Map<String, String>? {
        val result = linkedMapOf<String, String>()
        if (value.isBlank()) return result
        value.split('&').forEach { pair ->
            val rawName = pair.substringBefore('=')
            // A blank name maps to "", so the pair is skipped below instead of stored; URLDecoder
            // also turns '+' into a space in names and values.
            val name = if (rawName.isBlank()) "" else rawName.decodeOrNull()?.trim() ?: return null
            val parameterValue =
                pair.substringAfter('=', "").decodeOrNull()?.trim()
                    ?: return null
            // putIfAbsent returns the earlier value for a repeated name, so any duplicate rejects
            // the whole string.
            if (name.isNotBlank() && result.putIfAbsent(name, parameterValue) != null) {
                return null
            }
        }
        return result
    }

    private fun parameterValues(value: String, names: Set<String>): Sequence<String> {
        if (value.isBlank()) return emptySequence()
        // Pairs with an undecodable name are skipped rather than failing, and the sequence is
        // lazy, so the caller's firstOrNull stops at the first matching key.
        return value.split('&').asSequence().mapNotNull { pair ->
            val name = pair.substringBefore('=').decodeOrNull() ?: return@mapNotNull null
            if (name !in names) return@mapNotNull null
            pair.substringAfter('=', "").decodeOrNull()
        }
    }

    private fun String.decodeOrNull(): String? = runCatching {
        URLDecoder.decode(this, StandardCharsets.UTF_8.name())
    }.getOrNull()
}
