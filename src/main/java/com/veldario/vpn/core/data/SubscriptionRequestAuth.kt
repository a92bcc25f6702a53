package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.AppSecret
import com.veldario.vpn.core.network.ServerClock
import com.veldario.vpn.core.network.SubscriptionSignatureV2

/**
 * Свежая авторизация одного запроса к подписке: nonce, токен ссылки,
 * заголовок приложения и время отправки по серверным часам.
 */
data class SubscriptionRequestAuth(
    val nonce: String,
    val token: String,
    val appHeader: String?,
    val sentAtSeconds: Long,
) {
    companion object {
        /**
         * Build one per request: the nonce is new on each call, and the app header is derived from
         * it, the link token and server-clock time.
         */
        fun forLink(url: String): SubscriptionRequestAuth {
            val nonce = SubscriptionSignatureV2.newNonce()
            val token = SubscriptionSignatureV2.linkToken(url)
            val now = ServerClock.nowSeconds()
            return SubscriptionRequestAuth(nonce, token, AppSecret.header(nonce, token, now), now)
        }
    }
}
