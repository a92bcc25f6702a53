/*
 * Accepts a referral invite link only when it parses as a URI with no user info and targets the
 * configured bot on a Telegram https host, the app host over https, or a tg resolve deep link;
 * anything else yields null.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.ui.components.uiSafeDisplayText

import java.net.URI

private const val VELDARIO_TELEGRAM_BOT_USERNAME = "sample_referral_bot"
private const val TRUSTED_VELDARIO_APP_HOST = "app.vendor.example"
private val TRUSTED_TELEGRAM_REFERRAL_HOSTS = setOf("t.me", "telegram.me")

internal fun safeReferralInviteLink(inviteLink: String): String? {
    val rawLink = inviteLink.trim()
    if (rawLink.isBlank()) return null
    // Rejects the link when uiSafeDisplayText would alter it.
    if (rawLink.uiSafeDisplayText("") != rawLink) return null

    // Malformed input makes URI throw, which becomes null.
    val uri = runCatching { URI(rawLink) }.getOrNull() ?: return null
    if (!uri.userInfo.isNullOrBlank()) return null

    val scheme = uri.scheme?.lowercase() ?: return null
    // Opaque URIs have no host, so an empty string keeps them out of both https branches.
    val host = uri.host?.lowercase().orEmpty()
    return when {
        scheme == "https" && host in TRUSTED_TELEGRAM_REFERRAL_HOSTS && uri.isVeldarioTelegramBotLink() -> rawLink
        scheme == "https" && host == TRUSTED_VELDARIO_APP_HOST -> rawLink
        scheme == "tg" && uri.isVeldarioTelegramDeepLink() -> rawLink
        else -> null
    }
}

private fun URI.isVeldarioTelegramBotLink(): Boolean {
    // For "/sample_referral_bot/start" the trimmed path's first segment, "sample_referral_bot", is
    // compared case-insensitively.
    return path
        ?.trim('/')
        ?.substringBefore('/')
        ?.lowercase() == VELDARIO_TELEGRAM_BOT_USERNAME
}

private fun URI.isVeldarioTelegramDeepLink(): Boolean {
    return host?.lowercase() == "resolve" &&
        parameterValue(rawQuery, "domain")?.lowercase() == VELDARIO_TELEGRAM_BOT_USERNAME
}

private fun parameterValue(query: String?, name: String): String? {
    return query.orEmpty()
        .split('&')
        .firstNotNullOfOrNull { entry ->
            val key = entry.substringBefore('=', "")
            // An entry without '=' gets an empty key. A blank value skips to later entries with
            // the same key, so "domain=&domain=x" yields "x".
            if (key == name) entry.substringAfter('=', "").takeIf { it.isNotBlank() } else null
        }
}
