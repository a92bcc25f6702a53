package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.platform.Uri
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object SubscriptionRenewDeepLink {
    /**
     * Ids start with a letter or digit and are at most 96 characters long.
     */
    private val safeSubscriptionId = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,95}")

    fun subscriptionIdFrom(uri: Uri?): String? =
        subscriptionIdFrom(uri?.toString())

    fun subscriptionIdFrom(value: String?): String? {
        // A null or unparseable input yields null instead of throwing.
        val uri = runCatching { URI(value.orEmpty().trim()) }.getOrNull() ?: return null
        if (uri.scheme != AppBrand.current.scheme || uri.host != "renew" || !uri.userInfo.isNullOrBlank() || uri.port != -1) return null
        if (!uri.path.isNullOrBlank() && uri.path != "/") return null

        return normalizeSubscriptionId(uri.rawQuery.queryParameter("subscription_id"))
    }

    fun uriStringFor(subscriptionId: String): String? {
        val normalized = normalizeSubscriptionId(subscriptionId) ?: return null
        val encoded = URLEncoder.encode(normalized, StandardCharsets.UTF_8.name())
        return "${AppBrand.current.scheme}://renew?subscription_id=$encoded"
    }

    fun uriFor(subscriptionId: String): Uri? =
        uriStringFor(subscriptionId)?.let { Uri.parse(it) }

    private fun normalizeSubscriptionId(value: String?): String? {
        val normalized = value?.trim() ?: return null
        return normalized
            .takeIf { it.matches(safeSubscriptionId) }
            ?.takeUnless { it.contains("://") }
    }

    private fun String?.queryParameter(name: String): String? =
        this?.split('&')
            ?.firstNotNullOfOrNull { item ->
                val key = URLDecoder.decode(item.substringBefore('='), StandardCharsets.UTF_8.name())
                if (key != name) return@firstNotNullOfOrNull null
                URLDecoder.decode(item.substringAfter('=', ""), StandardCharsets.UTF_8.name())
            }
}
