/*
 * Builds and recognises the app's connect deep link, whose scheme comes from the current brand;
 * the Uri overload converts to a string and shares the same validator.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.platform.Uri
import java.net.URI

internal object ConnectDeepLink {
    val URI_STRING: String = "${AppBrand.current.scheme}://connect"

    fun uri(): Uri = Uri.parse(URI_STRING)

    fun isConnectRequest(uri: Uri?): Boolean = isConnectRequest(uri?.toString())

    fun isConnectRequest(value: String?): Boolean {
        val trimmed = value?.trim().orEmpty()
        // Null, blank or unparseable input returns false instead of throwing.
        val parsed = runCatching { URI(trimmed) }.getOrNull() ?: return false
        // Accepts only the bare connect target: a trailing slash still passes, but user info, an
        // explicit port such as :80, or any longer path fails.
        return parsed.scheme == AppBrand.current.scheme &&
            parsed.host == "connect" &&
            parsed.userInfo.isNullOrBlank() &&
            parsed.port == -1 &&
            (parsed.path.isNullOrBlank() || parsed.path == "/")
    }
}
