package com.veldario.vpn.core.network

/**
 * The app's request-signing secret (key id and HMAC key). It is the maker's and is not part of this
 * tree, so no request carries the app header: [header] answers null and callers send none.
 */
object AppSecret {
    private val secret: Pair<String, ByteArray>? = null

    fun header(nonce: String, token: String, nowSeconds: Long): String? =
        secret?.let { (kid, key) -> SubscriptionSignatureV2.appHeader(kid, key, nonce, token, nowSeconds) }
}
